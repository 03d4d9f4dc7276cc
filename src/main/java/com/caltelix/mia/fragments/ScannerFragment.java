/*
 * Shows a ZXing camera preview and hands the decoded text of each scan to the host activity
 * through ScannerListener. onAttach requests camera permission when it is missing, onResume starts
 * the camera only once permission is granted, and onPause stops it, so the camera runs only while
 * the fragment is in the foreground. Buttons toggle the flash and a grid overlay, and the info
 * text changes when the host is ScanOnboardActivity.
 */
package com.caltelix.mia.fragments;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.zxing.Result;
import com.caltelix.mia.activities.ScanOnboardActivity;
import com.caltelix.mia.logging.poblemreport.LogEvent;
import com.caltelix.mia.logging.poblemreport.LogEventType;
import com.caltelix.mia.logging.poblemreport.ProblemReportManager;
import com.caltelix.mia.mia.R;
import com.caltelix.mia.mia.databinding.FragScannerBinding;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class ScannerFragment extends Fragment implements ZXingScannerView.ResultHandler {

    private ScannerListener mListener;
    private FragScannerBinding mBinding;
    /**
     * Request code checked in onRequestPermissionsResult to recognise the camera request.
     */
    private static final int PERMISSION_REQUEST_CAMERA = 1000;
    /**
     * Static, so it is shared across instances; onCreateView resets it to false so each new view
     * starts with the overlay hidden and the first tap shows it.
     */
    private static boolean isRasterOn = false;

    public static final String TAG = ScannerFragment.class
            .getSimpleName();


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mListener = (ScannerListener) context;
            final FragmentActivity activity = getActivity();
            // Permission is requested as soon as the fragment attaches; if it is still missing,
            // onResume will not start the camera.
            if (activity != null &&
                    ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                //Camera permission not granted, request for Camera permission
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.CAMERA},
                        PERMISSION_REQUEST_CAMERA);
            }
        } catch (ClassCastException e) {
            throw new ClassCastException("Must implement listener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mBinding = DataBindingUtil.inflate(inflater, R.layout.frag_scanner, container, false);

        isRasterOn = false;
        mBinding.scannerView.setAutoFocus(true);
        // add flash functionality
        View.OnClickListener flashListener = view -> {
            // Toggles the flash and reads the state back from the view, so the label offers the
            // opposite action: "off" while the flash is on and "on" while it is off.
            mBinding.scannerView.setFlash(!mBinding.scannerView.getFlash());
            if (mBinding.scannerView.getFlash()) {
                // on
                mBinding.tvFlash.setText(R.string.blitz_aus);
            } else {
                //off
                mBinding.tvFlash.setText(R.string.blitz_ein);
            }
        };
        mBinding.btnFlash.setOnClickListener(flashListener);
        mBinding.tvFlash.setOnClickListener(flashListener);
        // add grid overlay functionality
        mBinding.btnRaster.setOnClickListener(view -> {
            // The label names what the next tap will do; INVISIBLE hides the grid while keeping
            // its layout space.
            if (!isRasterOn) {
                // on
                mBinding.btnRaster.setText(R.string.raster_aus);
                mBinding.imgRaster.setVisibility(View.VISIBLE);
            } else {
                //off
                mBinding.btnRaster.setText(R.string.raster_ein);
                mBinding.imgRaster.setVisibility(View.INVISIBLE);
            }
            isRasterOn = !isRasterOn;
        });

        // Only the onboarding host gets its own info text; other hosts keep the text from the
        // layout.
        if (getActivity() instanceof ScanOnboardActivity) {
            mBinding.tvScannerInfo.setText(R.string.scanner_info_onboard);
        }

        return mBinding.getRoot();
    }

    @Override
    public void onResume() {
        super.onResume();
        final FragmentActivity activity = getActivity();
        // No activity or no camera permission means the camera is not started; the next resume
        // after permission is granted tries again.
        if (activity == null ||
                ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        if (mBinding != null) {
            mBinding.scannerView.setResultHandler(this); // Register ourselves as a handler for scan results.
            mBinding.scannerView.startCamera(); // Start camera on resume
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mBinding != null) {
            mBinding.scannerView.stopCamera(); // Stop camera on pause
        }
    }

    @Override
    public void handleResult(Result result) {
        // Forwards the decoded text of each scan to the host.
        mListener.onScanResult(result.getText());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the camera request is handled: the outcome is logged either way, and a denial also
        // shows a dialog whose OK button simply dismisses it.
        if (requestCode == PERMISSION_REQUEST_CAMERA) {
            // Request for camera permission.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission has been granted.
                ProblemReportManager.getInstance().logEvent(new LogEvent(LogEventType.GENERIC.getValue() + " | " + "Camera permission has been granted!"));
            } else {
                ProblemReportManager.getInstance().logEvent(new LogEvent(LogEventType.GENERIC.getValue() + " | " + "Camera permission has NOT been granted!"));
                final FragmentActivity activity = getActivity();
                // The dialog needs an activity context, so it is skipped once the fragment is
                // detached.
                if (activity != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.MyAlertDialogStyle);
                    builder.setMessage(R.string.error_permission_required);
                    builder.setTitle(R.string.title_permission_required);
                    builder.setPositiveButton(R.string.btn_ok, null);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        }
    }

    /**
     * Implemented by the host activity; onAttach enforces this.
     */
    public interface ScannerListener {
        void onScanResult(String qrPayload);
    }
}
