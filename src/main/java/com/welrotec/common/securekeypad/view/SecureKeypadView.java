/*
 * A vertical LinearLayout that stacks a logo bar, a scroll area holding one or two masked entry
 * boxes, and a keypad, all configured from the singleton KeypadModel. buildLayout must run once
 * after construction, because it creates every child view that resize, setMode, onHide, onShow and
 * clear then use. The height left below the logo bar is split in halves, one for the scroll area
 * and one for the keypad. The boxes and the keypad receive this view as their callback: setMode
 * and setRange switch the active box and pass its mask count to the keypad, while onHide and
 * onShow toggle a background fill and forward the state to the children.
 */
package com.welrotec.common.securekeypad.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.welrotec.common.securekeypad.listener.ICommunicationProtocol;
import com.welrotec.common.securekeypad.listener2.KeypadCallback;
import com.welrotec.common.securekeypad.listener2.KeypadListener;
import com.welrotec.common.securekeypad.model.KeypadModel;

/** Represents overall configuration of a <code>KeypadModel</code>,
 * including labels, text boxes, image and so on. It hosts a custom
 * keypad through which the end user enters a string of character
 * programmatically without having to access the device's hardware
 * keyboard, in order to support different modes specified by the
 * <code>KeypadModel</code>.
 *
 * @see KeypadModel */
public class SecureKeypadView extends LinearLayout implements KeypadListener, KeypadCallback {
    /**
     * Raw pixels taken off the logo bar height for the image, not scaled by density.
     */
    private static final int IMAGE_PADDING=10;
    /**
     * Fraction of the width used for the logo's left and right margins, e.g. 0.1 * 1080 = 108 px
     * each.
     */
    private static final double MARGIN_RATIO=0.1;
    /**
     * VERTICAL_GAP and HORIZONTAL_PADDING are in density units and are multiplied by density
     * before use.
     */
    private static final int VERTICAL_GAP=5;
    private static final int HORIZONTAL_PADDING=15;
    /**
     * Logo bar height as a fraction of the view height, e.g. 1920 portrait * 0.1 = 192 px, or 1080
     * landscape * 0.17 = 183 px.
     */
    private static final double LANDSCAPE_LOGO_RATIO=0.17d;
    private static final double PORTRAIT_LOGO_RATIO=0.1d;

    /**
     * Paints highlightRect in the model's screen background colour while highlightVisible is set.
     */
    private Paint backgroundPaint;
    /**
     * After buildLayout or resize, viewHeight holds the height left once the logo bar is taken
     * off.
     */
    private int viewWidth, viewHeight;
    /**
     * Density rounded up to a whole number, e.g. 2.625 becomes 3.0, so 15 dp padding gives 45 px.
     */
    private float density;

    private KeypadLabelView firstBox;
    private KeypadLabelView secondBox;

    private ImageView logoView;
    private KeypadView indicatorRow;
    /**
     * Package-private so ScrollDownTask can scroll it.
     */
    ScrollView scrollView;
    private LinearLayout boxContainer;
    private LinearLayout logoContainer;
    private Bitmap logoBitmap, backgroundBitmap;
    /**
     * Set by onHide and cleared by onShow; onDraw fills highlightRect only while highlightVisible
     * is true.
     */
    private Rect highlightRect;
    private boolean highlightVisible;
    /**
     * Set by applyMargins when the boxes do not fit their half of the height; nothing here sets it
     * back to false, and setMode then posts a scroll to bring the second box into view.
     */
    private boolean compactLayout;
    /**
     * Stays 0 when the model has no image, so no height is taken for the logo bar.
     */
    private int logoHeight;
    private boolean hasLogo;
    private ICommunicationProtocol communicationProtocol;
	private KeypadModel model;
    private Context context;

    /**
     * parameterized constructor.
     *
     * @param context Context of presentation layer
     * @param communicationProtocol protocol handed on to the keypad
     * */
    public SecureKeypadView( Context context, ICommunicationProtocol communicationProtocol ) {
        super( context );

        initialize( context, communicationProtocol );
    }


    private void initialize( Context context, ICommunicationProtocol communicationProtocol ) {
        this.context = context;
        this.communicationProtocol = communicationProtocol;
        this.model = KeypadModel.getInstance();

        // Rounds the display density up before storing it, e.g. 1.5 becomes 2.0.
        density = ((int) Math.ceil( (double) this.context.getResources().getDisplayMetrics().density ));

        backgroundPaint = new Paint();
        backgroundPaint.setColor( model.getScreenBackGroundColor() );

        // ViewGroups skip onDraw by default; without this the background fill in onDraw would
        // never be painted.
        setWillNotDraw( false );
    }

    /** build Up Layout
     * @param viewWidth Screen width
     * @param viewHeight Screen height*/

    public void buildLayout( int viewWidth, int viewHeight ) {
        // Converts padding and gap to pixels, e.g. with density 3 these are 45 px and 15 px.
        int horizontalPadding = (int) (HORIZONTAL_PADDING *density);
        int verticalGap = (int) (VERTICAL_GAP *density);

        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;

        logoContainer =new LinearLayout(context);
        logoView =new ImageView(context);

        // Without an image the logo container stays empty and logoHeight stays 0, yet it is still
        // added as child 0 below.
        if(model.getImage() == null) {
            hasLogo=false;
        }
        else {
            hasLogo=true;
            // Landscape uses the larger ratio so the bar is not too thin on a short screen.
            if(this.viewWidth> this.viewHeight) {
                logoHeight =(int) (this.viewHeight *LANDSCAPE_LOGO_RATIO);
            }
            else {
                logoHeight =(int) (this.viewHeight *PORTRAIT_LOGO_RATIO);
            }

            logoContainer.setBackgroundColor( model.getTopBarBackGroundColor() );
            // The default branch puts every position other than RIGHT and CENTER on the left.
            switch ( model.getLogoPosition() ) {
                case LEFT:
                default:
                    logoContainer.setGravity(Gravity.LEFT);
                    break;
                case RIGHT:
                    logoContainer.setGravity( Gravity.RIGHT );
                    break;
                case CENTER:
                    logoContainer.setGravity( Gravity.CENTER );
                    break;
            }
            LinearLayout.LayoutParams logoContainerParams = new LayoutParams(LayoutParams.MATCH_PARENT, logoHeight);
            logoContainerParams.gravity= Gravity.CENTER_VERTICAL | Gravity.LEFT;
            logoContainer.setLayoutParams(logoContainerParams);

            if(model.getImage() != null) {
                LinearLayout.LayoutParams logoViewParams;
                // The image is IMAGE_PADDING px shorter than its bar so it sits inside it.
                logoViewParams= new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, logoHeight -IMAGE_PADDING);

                // Scales the logo to fit the full width and bar height, keeping its aspect ratio.
                logoBitmap = scaleBitmap(model.getImage(), this.viewWidth, logoHeight);
                logoView.setImageBitmap( logoBitmap );
                logoView.setScaleType( ImageView.ScaleType.CENTER_INSIDE );
                logoView.setAdjustViewBounds( true );
                switch ( model.getLogoPosition() ) {
                    case RIGHT:
                        logoViewParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
                        break;
                    case CENTER:
                        logoViewParams.gravity = Gravity.CENTER;
                        break;
                    case LEFT:
                    default:
                        logoViewParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
                        break;
                }

                logoViewParams.leftMargin = logoViewParams.rightMargin = (int)(MARGIN_RATIO *viewWidth);
                logoView.setLayoutParams(logoViewParams);
                logoContainer.setLayoutParams(logoContainerParams);
            }
            logoContainer.addView( logoView );
        }
        // The remainder is split in half below, e.g. 1920 - 192 = 1728, giving 864 px to the
        // scroll area and 864 px to the keypad.
        this.viewHeight -= logoHeight;

        // Boxes span the width minus padding on both sides, e.g. 1080 - 2 * 45 = 990 px.
        int width = this.viewWidth - 2 *horizontalPadding;
        firstBox = new KeypadLabelView( context, this, 0 );
        int firstBoxHeight = firstBox.measureHeight( width );
        LayoutParams firstBoxParams = new LayoutParams( width, firstBoxHeight );
        // A label position outside these three cases leaves gravity at the LayoutParams default.
        switch (model.getLabelTextPosition() ) {
            case CENTER:
                firstBoxParams.gravity=Gravity.CENTER;
                break;
            case RIGHT:
                firstBoxParams.gravity=Gravity.CENTER_VERTICAL | Gravity.RIGHT;
                break;
            case LEFT:
                firstBoxParams.gravity=Gravity.CENTER_VERTICAL | Gravity.LEFT;
                break;
        }

        secondBox = new KeypadLabelView( context, this, 1 );
        int secondBoxHeight = secondBox.measureHeight( width );
        LayoutParams secondBoxParams = new LayoutParams( width, secondBoxHeight );
        switch (model.getLabelTextPosition() ) {
            case CENTER:
                secondBoxParams.gravity=Gravity.CENTER;
                break;
            case RIGHT:
                secondBoxParams.gravity=Gravity.CENTER_VERTICAL | Gravity.RIGHT;
                break;
            case LEFT:
                secondBoxParams.gravity=Gravity.CENTER_VERTICAL | Gravity.LEFT;
                break;
        }

        // Besides margins, this decides compactLayout and whether the second box is visible.
        applyMargins(firstBoxParams, secondBoxParams, firstBoxHeight, secondBoxHeight, horizontalPadding, verticalGap);

        boxContainer=new LinearLayout(context);
        boxContainer.setOrientation( LinearLayout.VERTICAL );
        boxContainer.addView( firstBox, 0 );
        boxContainer.addView( secondBox, 1 );

        scrollView=new ScrollView(context);
        // The scroll area gets half of the remaining height; applyMargins measures against the
        // same half.
        LayoutParams scrollViewParams =new LayoutParams(LayoutParams.WRAP_CONTENT,(int)(this.viewHeight/2));
        scrollView.setLayoutParams( scrollViewParams );

        // The background image is scaled to the area below the logo bar and set only on the scroll
        // area.
        if(model.getBackgroundImage()!=null) {
            backgroundBitmap= scaleBitmap( model.getBackgroundImage(), this.viewWidth, this.viewHeight );
            BitmapDrawable backgroundDrawable = new BitmapDrawable(context.getResources(),backgroundBitmap);
            // setBackground exists from API 16; older releases need the deprecated
            // setBackgroundDrawable.
            if(Build.VERSION.SDK_INT >= 16) {
                scrollView.setBackground(backgroundDrawable);
            }
            else {
                scrollView.setBackgroundDrawable( backgroundDrawable );
            }
        }
        scrollView.addView(boxContainer);
        indicatorRow = new KeypadView( context, this, communicationProtocol );
        // The keypad gets the other half of the height; its boolean result decides whether the
        // view starts hidden.
        boolean invokeOnHide =indicatorRow.prepareKeypad( this.viewWidth, (int)(this.viewHeight/2) );
        // Children must be added before setMode and onHide, which act on the boxes and the keypad.
        addView( logoContainer,0);
        addView( scrollView, 1 );
        addView(indicatorRow, 2);

        // Starts with the first box active and its mask count passed to the keypad.
        setMode( 0 );
        if(invokeOnHide) {
            onHide();
        }
    }

    /* Scales the bitmap to fit the given bounds keeping its aspect ratio,
     * unless both bounds exceed its size. */
    private Bitmap scaleBitmap(Bitmap src,int width, int height) {
        // E.g. a 2000x500 source in 1080x192 bounds: ratio 4, 1080/4 = 270 > 192, so width = 192 *
        // 4 = 768 and the result is 768x192; a 400x100 source fits both bounds and is returned as
        // the same object.
        float aspectRatio=(float) src.getWidth()/src.getHeight();

        if(!(width>src.getWidth() && height>src.getHeight())) {
            if(width/aspectRatio<=height) {
                height=(int) (width / aspectRatio);
            }
            else {
                width=(int) (height*aspectRatio);
            }
            src = Bitmap.createScaledBitmap( src, width, height, true );
        }
        return src;
    }

    /**re arranges positions of components bets screen width and height.
     * @param width width of the view
     * @param height height of the view */
    public void resize( int width, int height ) {
        // Clears the background fill before the layout is recomputed.
        onShow();
        this.viewWidth=width;
        this.viewHeight=height;
        // Reset so that without a logo the whole height goes to the boxes and keypad.
        logoHeight=0;
        if(hasLogo) {
            if(width>height) {
                logoHeight =(int) (height*LANDSCAPE_LOGO_RATIO);
            }
            else {
                logoHeight =(int) (height*PORTRAIT_LOGO_RATIO);
            }

            LayoutParams logoContainerParams = new LayoutParams(LayoutParams.MATCH_PARENT,logoHeight);
            // Here the bar and image are centred whatever logo position the model holds.
            logoContainerParams.gravity=Gravity.CENTER;
            logoContainer.setLayoutParams(logoContainerParams);
            if(model.getImage()!=null) {
                LinearLayout.LayoutParams logoViewParams=new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, logoHeight -IMAGE_PADDING);
                logoBitmap= scaleBitmap( model.getImage(), this.viewWidth, logoHeight );
                logoView.setImageBitmap(logoBitmap);
                logoView.setScaleType( ImageView.ScaleType.CENTER_INSIDE );
                logoView.setAdjustViewBounds( true );
                logoViewParams.gravity=Gravity.CENTER;
                logoViewParams.leftMargin = logoViewParams.rightMargin = (int)(MARGIN_RATIO *width);
                logoView.setLayoutParams( logoViewParams );
            }
        }
        this.viewHeight -= logoHeight;

        int horizontalPadding =(int) (HORIZONTAL_PADDING *density);
        int verticalPadding =(int) (VERTICAL_GAP *density);

        // prepare box container contents
        int width1 = this.viewWidth - 2 *horizontalPadding;
        int firstBoxHeight = firstBox.measureHeight( width1 );

        // Reuses the LayoutParams set in buildLayout, so buildLayout must have run first.
        LayoutParams firstBoxParams = (LayoutParams) firstBox.getLayoutParams();
        firstBoxParams.width = width1;
        firstBoxParams.height = firstBoxHeight;
        firstBoxParams.gravity=Gravity.CENTER_HORIZONTAL;

        int secondBoxHeight = secondBox.measureHeight( width1 );
        LayoutParams secondBoxParams = (LayoutParams) secondBox.getLayoutParams();
        secondBoxParams.width = width1;
        secondBoxParams.height = secondBoxHeight;
        secondBoxParams.gravity=Gravity.CENTER_HORIZONTAL;

        applyMargins( firstBoxParams, secondBoxParams, firstBoxHeight, secondBoxHeight, horizontalPadding, verticalPadding );

        LayoutParams scrollViewParams = (LayoutParams) scrollView.getLayoutParams();
        // Unlike buildLayout, which used WRAP_CONTENT, the scroll area is set to the full width
        // here.
        scrollViewParams.width = this.viewWidth;
        scrollViewParams.height = this.viewHeight / 2;
        scrollView.setLayoutParams( scrollViewParams );

        // The keypad's return value is ignored here, so resizing never hides the view.
        indicatorRow.prepareKeypad( width, this.viewHeight / 2 );
    }
    /**
     * Sets margins on both boxes from half the remaining height. In double entry mode with 864 px
     * free and two 200 px boxes, diff = 464 > 45, so top = 154 and bottom = 154 / 2 = 77; the
     * first box gets 154 above and 77 below, and the second gets 77 above and 154 below. In single
     * mode with one 200 px box, diff = 664, giving 332 above and below. A diff no larger than the
     * horizontal padding gives zero margins; boxes that do not fit get 2 * gap above and half that
     * below, and compactLayout is set.
     */
    private void applyMargins(LinearLayout.LayoutParams firstBoxParams, LinearLayout.LayoutParams secondBoxParams, int firstBoxHeight, int secondBoxHeight, int horizontalPadding, int verticalPadding) {
        int topMargin, bottomMargin;
        int availableBoxHeight=viewHeight/2;
        if (model.isDoublePasswordEntryMode()) {
            int netBoxHeight = firstBoxHeight + secondBoxHeight;

            if (availableBoxHeight > netBoxHeight) {
                int diff = availableBoxHeight - netBoxHeight;
                if (diff > horizontalPadding) {
                    topMargin = bottomMargin = diff / 3;
                } else {
                    topMargin = bottomMargin = 0;
                }
            } else {
                topMargin = bottomMargin =2*verticalPadding;
                compactLayout=true;
            }
            // Applies in every double-mode case, so the inner margins are always half the outer
            // ones.
            bottomMargin = topMargin / 2;
            firstBoxParams.setMargins(horizontalPadding, topMargin,horizontalPadding,bottomMargin);
            secondBoxParams.setMargins(horizontalPadding, bottomMargin,horizontalPadding, topMargin);
        } else {
            if (availableBoxHeight > firstBoxHeight) {
                int diff = availableBoxHeight- firstBoxHeight;
                if (diff > horizontalPadding) {
                    topMargin = bottomMargin = diff / 2;
                } else {
                    topMargin = bottomMargin = 0;
                }
            } else {
                topMargin = bottomMargin = 2*verticalPadding;
                compactLayout=true;
            }
            firstBoxParams.setMargins(horizontalPadding, topMargin, horizontalPadding, topMargin);
        }

        firstBox.setLayoutParams(firstBoxParams);
        secondBox.setLayoutParams(secondBoxParams);

        // In single entry mode the second box is removed from layout, so only the first box takes
        // space.
        if (!model.isDoublePasswordEntryMode()) {
            secondBox.setVisibility( View.GONE );
        } else {
            secondBox.setVisibility( View.VISIBLE );
        }
    }

    /** hides down the layout. */
    @Override
    public void onHide()
    {
        // The fill covers the width and the height left below the logo bar.
        highlightVisible=true;
        highlightRect=new Rect(0,0,viewWidth,viewHeight);
        // When the second box reports selected, setMode(1) reapplies that selection and passes its
        // mask count to the keypad before the children hide.
        if(secondBox.isSelected()){
            setMode( 1 );
        }
        firstBox.onHide();
        secondBox.onHide();
        indicatorRow.onHide();
        // Forces onDraw to run with the fill enabled.
        invalidate();
    }
    @Override
    protected void onDraw( Canvas canvas ) {
        super.onDraw( canvas );
        // onDraw runs before the child views are drawn, so the fill lies behind them.
        if(highlightVisible) {
            canvas.drawRect(highlightRect , this.backgroundPaint);
        }
    }

    /** displays up the layout. */
    @Override
    public void onShow()
    {
        highlightVisible=false;
        // Only boxes that already have a laid-out size are shown; before the first layout pass
        // both sizes are 0 and the boxes are skipped.
        if(firstBox.getWidth()>0 && firstBox.getHeight() > 0) {
            firstBox.onShow();
        }
        if(secondBox.getWidth()>0 && secondBox.getHeight()>0) {
            secondBox.onShow();
        }
    }

    /** Sets the mode of edit text boxes.
     * @param boxNo Box number of edit text.*/
    @Override
    public void setMode( int boxNo )
    {
        // A boxNo other than 0 or 1 changes neither box and passes length 0 to the keypad.
        int length=0;
        if(boxNo==0) {
            firstBox.setState(true);
            secondBox.setState( false );
            if(compactLayout) {
                scrollView.getFocusedChild();
            }
            length=firstBox.getMaskCount();
        }
        else if(boxNo==1) {
            firstBox.setState(false);
            secondBox.setState(true);
            if(compactLayout){
                // Posting delays the scroll until after pending layout, so in a compact layout the
                // second box scrolls into view.
                scrollView.post( new ScrollDownTask( this ) );
            }
            length=secondBox.getMaskCount();
        }
        indicatorRow.setCurrentlySelectedBoxAndLength( boxNo, length );
        invalidate();

    }

    /** set the length range of the text to be masked drawn at text box
     * @param boxNo Box number.
     * @param keyCode Code of the pressed key.
     */
    @Override
    public void setRange( int boxNo, int keyCode )
    {
        // Updates the mask count of box boxNo, then reports that box's count to the keypad. Other
        // values report 0.
        int activeMaskLength=0;

        if(boxNo==0) {
            firstBox.updateMaskCount( keyCode );
            activeMaskLength=firstBox.getMaskCount();
        }
        else if(boxNo==1) {
            secondBox.updateMaskCount( keyCode );
            activeMaskLength=secondBox.getMaskCount();
        }
        // The keypad is told even for a boxNo other than 0 or 1, with length 0.
        indicatorRow.setCurrentlySelectedBoxAndLength( boxNo, activeMaskLength );
    }

    /** Focuses second text box of keypad */
    @Override
    public void reset(){
        // Only selects the second box; no mask count is changed here.
        setMode( 1 );
    }


    /**Useful for resolving mask count of text box on boxNo;
     *@param boxNo Box number*/
    @Override
    public int resolve( int boxNo )
    {
        // Any boxNo other than 0 or 1 gives 0.
        int maskCount=0;
        if(boxNo==0) {
            maskCount=firstBox.getMaskCount();
        }
        else if(boxNo==1) {
            maskCount=secondBox.getMaskCount();
        }
        return maskCount;
    }

    /** releases resources used up by  all components in the container. */
    public void clear() {
        // Children free their own resources before they are detached and the references are
        // dropped.
        firstBox.release();
        secondBox.release();
        indicatorRow.releaseResources();

        backgroundPaint=null;
        highlightRect=null;
        removeAllViews();
        logoView =null;

        // Bitmaps are recycled only after removeAllViews, so no attached view still draws them.
        // An image that scaleBitmap returned unscaled is the model's own and stays for later views.
        if(logoBitmap!=null) {
            if(!logoBitmap.isRecycled() && logoBitmap!=model.getImage()) {
                logoBitmap.recycle();
            }
            logoBitmap =null;
        }
        if(backgroundBitmap!=null) {
            if(!backgroundBitmap.isRecycled() && backgroundBitmap!=model.getBackgroundImage()){
                backgroundBitmap.recycle();
            }
            backgroundBitmap=null;
        }
    }

}
