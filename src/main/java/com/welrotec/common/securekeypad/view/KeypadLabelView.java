package com.welrotec.common.securekeypad.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import com.welrotec.common.securekeypad.model.KeypadModel;
import com.welrotec.common.securekeypad.listener2.KeypadCallback;
import com.welrotec.common.securekeypad.listener2.KeypadListener;
import com.welrotec.common.securekeypad.utils.KeypadConstants;
import com.welrotec.common.securekeypad.utils.TextAlignment;

import java.util.ArrayList;
import java.util.List;

/**
 * Renders a labeled input field on the secure keypad dialog.
 */
public class KeypadLabelView extends View implements KeypadCallback {

    private static final String TAG = KeypadLabelView.class.getSimpleName();

    private KeypadModel model;

    public static final int MAX_LINES = 4;

    /**
     * Character drawn for each entered key.
     */
    private static final String MASK_CHAR = "*";

    /**
     * Ellipsis appended to the last drawn line when the label has too many lines.
     */
    private static final String ELLIPSIS = "...";

    /**
     * Maximum number of label lines drawn; further lines are dropped
     * and the last drawn line ends with an ellipsis.
     */
    private static final int LINE_COUNT_LIMIT = 3;

    /**
     * Character used to measure the width of the input field.
     */
    private static final String MEASURE_CHAR = "w";

    /**
     * Flag to indicate PrimaryText label located at the top of the screen.
     */
    private static final int LABEL_TYPE_PRIMARY = 0;

    /**
     * Flag to indicate SecondaryText label.
     */
    private static final int LABEL_TYPE_SECONDARY = 1;

    private static final int MODE_INPUT_FIELD = 2;

    private static final int DEFAULT_PADDING = 5;

    private static final char NEW_LINE = '\n';

    /**
     * In '#dp' height for keypad label input field.
     */
    private static final int ITEM_HEIGHT_DP = 60;

    /**
     * Input field height, padding and total input field height for measurement.
     */
    private int padding, width, lineHeight, height, inputBoxHeight;

    private float density;

    /**
     * Wrapped label lines.
     */
    private List<String> lines;

    private int maskCount = 0, type, currentY;

    private boolean shouldDraw, truncated, selected;

    private float labelTextSize, inputTextSize;

    //Paints for Text and form elements
    private Paint labelPaint, inputPaint;
    private Paint borderPaint, measurePaint, fieldBackgroundPaint;

    //Text Paint and FontMetrics
    private TextPaint inputTextPaint;
    private Paint.FontMetrics labelFontMetrics, inputFontMetrics;

    private Rect textBounds, inputBounds;

    //Listener from secure keypad dialog framework
    private KeypadListener listener;

    //Context and Label text position
    private Context context;
    private com.welrotec.common.securekeypad.utils.TextAlignment labelPosition;

    public KeypadLabelView(Context ctx, KeypadListener listener, int type) {
        super(ctx);
        this.context = ctx;
        this.listener = listener;
        this.type = type;

        initialize();
    }

    private void initialize() {
        //model instance
        model = KeypadModel.getInstance();

        //Set will not draw to false, when your custom view extends a
        //subclass of View and draws something inside its onDraw() method.
        setWillNotDraw(false);

        //list of string lines or sentence to draw as labels.
        lines = new ArrayList<String>();

        textBounds = new Rect();
        measurePaint = new Paint();

        inputBounds = new Rect();

        labelFontMetrics = new Paint.FontMetrics();
        inputFontMetrics = new Paint.FontMetrics();

        loadDensity();
        // Model sizes are in dp and are scaled to pixels here, e.g. 14 at density 2.0 gives a 28
        // px text size.
        labelTextSize = model.getLabelFontSize() * density;
        inputTextSize = model.getInputTextSize() * density;

        //Get width and height with text size applied
        measurePaint.setTextSize(labelTextSize);
        measurePaint.setTextAlign(Paint.Align.CENTER);

        labelPosition = model.getLabelTextPosition();

        //label
        labelPaint = new Paint();
        applyLabelAlignment();
        labelPaint.getFontMetrics(labelFontMetrics);

        //Flag to apply anti aliasing.
        labelPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        //label color and text size.
        labelPaint.setColor(model.getLabelTextColor());
        labelPaint.setTextSize(labelTextSize);
        
        //Input field border and mask text color and size
        borderPaint = new Paint();
        borderPaint.setColor(model.getTextBorderUnfocusColor());
        borderPaint.setStrokeWidth(2 * density);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setTextAlign(Paint.Align.CENTER);
        borderPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setTextSize(inputTextSize);

        //Input field mask text color and size
        inputPaint = new Paint();
        inputPaint.setColor(model.getLabelTextColor());
        inputPaint.setTextSize(labelTextSize);
        inputPaint.setTextSize(inputTextSize);
        inputPaint.setStrokeWidth(2 * density);
        inputPaint.setTextAlign(Paint.Align.CENTER);
        inputPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        inputPaint.getFontMetrics(inputFontMetrics);

        // Created after every inputPaint setting above, so the mask text gets the same color,
        // size, alignment and anti-aliasing.
        inputTextPaint = new TextPaint(inputPaint);

        //Input field background
        fieldBackgroundPaint = new Paint();
        fieldBackgroundPaint.setStyle(Paint.Style.FILL);
        fieldBackgroundPaint.setColor(model.getTextFieldBackgroundFocusColor());
    }

    /**
     * Applies the label text position of the model to the label paint.
     */
    private void applyLabelAlignment() {
        labelPosition = model.getLabelTextPosition();

        switch (labelPosition) {
        case LEFT:
            labelPaint.setTextAlign(Paint.Align.LEFT);
            break;
        case RIGHT:
            labelPaint.setTextAlign(Paint.Align.RIGHT);
            break;
        case CENTER:
            labelPaint.setTextAlign(Paint.Align.CENTER);
            break;
        }
    }

    /**
     * Returns the text width according to text string.
     */
    private int measureTextWidth(String text) {
        if (!TextUtils.isEmpty(text)) {
            measurePaint.getTextBounds(text, 0, text.length(), textBounds);
            return textBounds.width();
        }
        return 0;
    }

    /**
     * Returns the text height according to text string.
     */
    private int measureTextHeight(String text) {
        if (!TextUtils.isEmpty(text)) {
            measurePaint.getTextBounds(text, 0, text.length(), textBounds);
            return textBounds.height();
        }
        return 0;
    }
    
    /**
     * Measures the view height for the primary or secondary label, depending on type,
     * plus the input field.
     * 
     * @param viewWidth available width of the view
     * @return the total view height
     */
    public int measureHeight(int viewWidth) {
        // Padding is 5 dp in pixels, e.g. 10 px at density 2.0; drawing reuses this value, so it
        // must be measured before the first draw.
        padding = Math.round(DEFAULT_PADDING * density);

        this.width = viewWidth;
        height = 0;

        String text = "";

        //Get first label text
        if (type == LABEL_TYPE_PRIMARY) {
            text = model.getTextLabel();
        }

        //Get second label text for second LabelView
        if (type == LABEL_TYPE_SECONDARY) {
            text = model.getSecondTextLabel();
        }

        // The bounds of the whole label serve as the height of every line. Empty or null text
        // gives 0, and the view then holds only the input field.
        lineHeight = measureTextHeight(text);
        if (lineHeight > 0)
            updateHeight();

        inputBoxHeight = Math.round(ITEM_HEIGHT_DP * density);

        // Three paddings account for the gap above the field and space below it. For example, at
        // density 2 with one 30 px line: 40 + 120 + 30 = 190.
        height = height + inputBoxHeight + (3 * padding);

        return height;
    }

    private void updateHeight() {
        wrapText();

        // Any label with two or more lines reserves room for LINE_COUNT_LIMIT lines, e.g. (30 +
        // 10) * 3 = 120 px.
        if (lines.size() > 1)
            height = (lineHeight + padding) * LINE_COUNT_LIMIT;
        else
            height = lineHeight + padding;
    }

    /**
     * Splits the label into lines at each newline and wherever a line
     * grows wider than the available width.
     */
    private void wrapText() {
        lines.clear();

        String text = "";
        if (type == LABEL_TYPE_PRIMARY) {
            text = model.getTextLabel();
        }else if (type == LABEL_TYPE_SECONDARY) {
            text = model.getSecondTextLabel();
        }

        if (TextUtils.isEmpty(text))
            return;

        int count = text.length();
        String line = "";
        for (int i = 0; i < count; i++) {
            char currentChar = text.charAt(i);

            // Each newline closes the current line, so consecutive newlines produce empty lines.
            if (currentChar == NEW_LINE) {
                lines.add(line);
                line = "";
                continue;
            }

            line = line + text.charAt(i);
            // The wrap limit is the view width less four paddings, e.g. 720 - 40 = 680 px. The
            // character that crosses it stays on the line, and words can be split.
            if (measureTextWidth(line) > (width - (padding * 4))) {
                lines.add(line);
                line = "";
            }
        }

        if (line.length() > 0) {
            lines.add(line);
        }

        // Cleared on every rewrap; drawLabelLines sets it again when lines exceed the limit.
        truncated = false;
    }

    /**
     * Load Device Density.
     */
    private void loadDensity() {
        density = context.getResources().getDisplayMetrics().density;
    }

    @Override
    public void onHide() {
        // Label and field are drawn only between onHide and the next onShow.
        shouldDraw = true;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!shouldDraw)
            return;

        drawLabelLines(canvas);
        drawInputBox(canvas);
    }

    /**
     * Draws at most LINE_COUNT_LIMIT label lines with the label alignment.
     * When there are more lines, the last drawn line ends with an ellipsis.
     */
    private void drawLabelLines(Canvas canvas) {
        // The first baseline sits one line height down, so the first line's glyphs stay inside the
        // view.
        currentY = lineHeight;

        int max = 0;
        int lineCount = lines.size();

        if (lines == null || lineCount <= 0)
            return;

        // Draws at most LINE_COUNT_LIMIT lines, e.g. 5 lines draw 3 and 2 lines draw 2.
        if (lineCount > LINE_COUNT_LIMIT) {
            truncated = true;
            max = LINE_COUNT_LIMIT;
        } else if (lineCount == LINE_COUNT_LIMIT)
            max = LINE_COUNT_LIMIT;
        else
            max = lineCount;

        for (int i = 0; i < max; i++) {
            // Last drawn line of a truncated label gets the ellipsis
            if (truncated && (i == LINE_COUNT_LIMIT - 1)) {
                String line = lines.get(i);
                if (line != null && line.length() > 0) {
                    // The last three characters are replaced, e.g. "abcdef" becomes "abc...". A
                    // line of three or fewer characters becomes just "...".
                    line = line.substring(0, Math.max(0, line.length() - 3)) + ELLIPSIS;
                }

                canvas.drawText(line, getTextX(line), currentY, labelPaint);
            } else
                canvas.drawText(lines.get(i), getTextX(lines.get(i)), currentY, labelPaint);

            // After the last line only padding is added, so currentY marks where the input field
            // starts.
            if (i == max - 1)
                currentY += padding;
            else
                currentY += lineHeight + padding;
        }
    }

    /**
     * Returns the x position of a label line according to the label alignment.
     */
    private int getTextX(String text) {
        int position = 0;

        switch (labelPosition) {
        case RIGHT:
            position = width;
            break;

        case CENTER:
            position = width / 2;
            break;

        case LEFT:
            // textBounds holds the bounds from the last measurement done with measurePaint, not
            // from this line.
            position = textBounds.left;
            break;

        }

        //Keep the position from falling left of the measured text bounds
        if (position < textBounds.left)
            position = textBounds.left + padding;

        return position;
    }

    /**
     * Draws the input field border, background and mask characters.
     * Function is called by onDraw function.
     */
    private void drawInputBox(Canvas canvas) {
        String text = "";

        // The field width is based on sixteen wide characters, not on the number of keys entered.
        for (int i = 0; i < 16; i++)
            text = text + MEASURE_CHAR;

        Rect bounds = new Rect();
        inputPaint.getTextBounds(text, 0, text.length(), bounds);

        /*
         * The field is as wide as 16 measure characters plus padding, centered,
         * or as wide as the view when that does not fit.
         */
        int startx = 0, textFieldWidth = bounds.width() + (2 * padding);
        // A field narrower than the view is centered, e.g. (720 - 500) / 2 = 110.
        if (width > textFieldWidth)
            startx = (width - textFieldWidth) / 2;
        else if (bounds.left > 0) {
            startx = bounds.left;
            textFieldWidth = width;
        } else
            textFieldWidth = width; //new current view width

        // Leaves two paddings between the label lines and the field.
        currentY = currentY + 2 * padding;

        //Input text field border
        canvas.drawRect(startx, currentY, startx + textFieldWidth, currentY + inputBoxHeight, borderPaint);
        
        //Input text field background
        canvas.drawRect(startx, currentY, startx + textFieldWidth, currentY + inputBoxHeight, fieldBackgroundPaint);

        // Records the drawn field for hit-testing in onTouchEvent. Until the first draw it is
        // empty, so touches are ignored.
        inputBounds.set(startx, currentY, startx + textFieldWidth, currentY + inputBoxHeight);

        //Draw Input Mask Characters with maskCount.
        String maskText = "";
        for (int i = 0; i < maskCount; i++)
            maskText = maskText + MASK_CHAR;

        /*
         * On API levels 9 and 10 the mask is drawn through a StaticLayout.
         */
        if (Build.VERSION.SDK_INT == 9 || Build.VERSION.SDK_INT == 10) {
            StaticLayout layout = new StaticLayout(maskText, inputTextPaint, inputBounds.width(),
                    Layout.Alignment.ALIGN_NORMAL, inputBounds.height(), inputBounds.height(), false);
            canvas.save();
            canvas.translate(width / 2, inputBounds.exactCenterY() - inputTextPaint.getTextSize() / 2);
            layout.draw(canvas);
            canvas.restore();
        } else
            canvas.drawText(maskText, (width / 2), inputBounds.centerY() - inputFontMetrics.ascent / 2, inputTextPaint);

    }

    @Override
    public void onShow() {
        shouldDraw = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a press starts a selection. Returning false also stops later events of that gesture
        // from reaching this view.
        if (event.getAction() != MotionEvent.ACTION_DOWN)
            return false;

        int x = (int) event.getX();
        int y = (int) event.getY();

        if (inputBounds.contains(x, y)) {
            //Tell the listener that this input field was touched
            listener.setMode(type);
            invalidate();
            return true;
        }

        return false;
    }

    public void setState(boolean state) {
        this.selected = state;

        // Selected and unselected states each set both the border color and the background color.
        if (state) {
            borderPaint.setColor(model.getTextBorderFocusColor());
            fieldBackgroundPaint.setColor(model.getTextFieldBackgroundFocusColor());
        } else {
            borderPaint.setColor(model.getTextBorderUnfocusColor());
            fieldBackgroundPaint.setColor(model.getTextFieldBackgroundUnfocusColor());
        }

        invalidate();
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    public int getMaskCount() {
        return maskCount;
    }

    /**
     * Increments the mask count for a key event, decrements it for -20
     * and leaves it unchanged for -10.
     * 
     * @param updateType key event code
     */
    public void updateMaskCount(int updateType) {
        // -10 leaves the count unchanged, -20 lowers it but never below 0, and any other code
        // raises it by one.
        switch (updateType) {
        case KeypadConstants.OK_BUTTON_PRESSED_VALUE:
            break;

        case KeypadConstants.DELETE_BUTTON_PRESSED_VALUE:
            if (maskCount > 0)
                maskCount -= 1;
            break;

        default:
            maskCount += 1;
            break;
        }

        invalidate();
    }

    /**
     * Sets heap memory objects to null
     */
    public void release() {
        // After this call the paints and bounds are null, so the view must not be measured, drawn
        // or touched again.
        labelFontMetrics = null;
        inputFontMetrics = null;

        labelPaint = null;
        borderPaint = null;
        inputPaint = null;

        inputBounds = null;
        textBounds = null;

        measurePaint = null;
        fieldBackgroundPaint = null;

        if (lines != null && lines.size() > 0) {
            lines.clear();
        }
    }

}
