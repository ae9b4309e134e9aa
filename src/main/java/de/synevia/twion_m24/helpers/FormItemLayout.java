package de.synevia.twion_m24.helpers;

import android.content.Context;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.synevia.twion_m24.R;

/**
 * This class
 * a) Adds a title (TextView), set via {@link FormItemLayout#setTitle(String)}
 * b) Adds an edit field (EditText), set via {@link FormItemLayout#setHint(String)}
 * </p>
 * e.g.
 * <xmp>
 * <title>
 * <hint>
 * </xmp>
 */
public class FormItemLayout extends RelativeLayout implements View.OnFocusChangeListener, View.OnClickListener {
    private static final String allowedChars = "[0-9 ]+";
    private TextView mTitleView;
    private EditText mInputView;
    private String mTitle;
    private String mHint;
    private int mInputType = InputType.TYPE_CLASS_TEXT;
    private int mRawInputType;
    private InputFilter mCharacterFilter;
    private InputFilter.LengthFilter mLengthFilter;
    private String mFieldValue;
    private int mImeOptions;
    private OnFocusChangeListener mFocusChangeListener;

    public FormItemLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    public FormItemLayout(final Context context) {
        this(context, null);
    }

    public FormItemLayout(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);

    }

    /**
     * Child views exist only once the layout content is attached; setters called earlier just
     * store their values, and setViews replays them.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        setViews();
    }

    private void setViews() {
        // mTitleView serves as a run-once guard, so attaching again neither rebinds listeners nor
        // resets the fields.
        if (mTitleView == null) {
            mTitleView = (TextView) findViewById(R.id.title);
            setTitle(mTitle);

            // The layout must contain views with ids title and input; otherwise findViewById
            // returns null and the listener calls below throw.
            mInputView = (EditText) findViewById(R.id.input);
            mInputView.setOnFocusChangeListener(this);
            mInputView.setOnClickListener(this);
            setHint(mHint);
            setInputType(mInputType);
            if (mRawInputType != 0) {
                setRawInputType(mRawInputType);
            }
            if (mCharacterFilter != null) {
                setTextFilter(mCharacterFilter);
            }
            // With both filters stored, this replaces the single-filter array set just above, so
            // the field ends up with both.
            if ((mLengthFilter != null) && (mCharacterFilter != null)) {
                setTwoFilters(mCharacterFilter, mLengthFilter);
            }
            setImeOptions(mImeOptions);
            // Set last so the stored value passes through the filters configured above.
            setFieldValue(mFieldValue);
        }

    }

    /**
     * Set the text to be used as title
     *
     * @param title title of the input field
     * @return this FormItemLayout for chaining
     */
    public FormItemLayout setTitle(final String title) {
        mTitle = title;
        if (mTitleView != null) {
            mTitleView.setText(mTitle);
        }
        return this;
    }

    /**
     * Set the hint for the EditText field
     *
     * @param hint hint to be displayed in the input field
     * @return this FormItemLayout for chaining
     */
    public FormItemLayout setHint(final String hint) {
        mHint = hint;
        if (mInputView != null) {
            // The hint is wrapped in small tags, so it renders smaller than entered text; any HTML
            // in the hint is interpreted as well. A null hint leaves the field without one.
            mInputView.setHint(mHint == null ? null : Html.fromHtml("<small>" + mHint + "</small>"));
        }
        return this;
    }

    /**
     * Set a generic filter to filter the EditText
     *
     * @param filter InputFilter to be applied to the view
     * @return this FormItemLayout for chaining
     */
    public FormItemLayout setTextFilter(final InputFilter filter) {
        mCharacterFilter = filter;
        if (mInputView != null) {
            // Replaces every filter already on the field, including a length filter.
            mInputView.setFilters(new InputFilter[]{mCharacterFilter});
        }
        return this;
    }

    /**
     * Set two generic filters to filter the EditText
     *
     * @param filter1 InputFilter to be applied to the view
     * @param filter2 InputFilter to be applied to the view
     * @return this FormItemLayout for chaining
     */
    public FormItemLayout setTwoFilters(final InputFilter filter1, final InputFilter.LengthFilter filter2) {
        mCharacterFilter = filter1;
        mLengthFilter = filter2;
        if (mInputView != null) {
            mInputView.setFilters(new InputFilter[]{mCharacterFilter, mLengthFilter});
        }
        return this;
    }

    /**
     * Set the InputType for the EditText field
     *
     * @param inputType EditText InputType flag
     * @return this FormItemLayout for chaining
     */
    public FormItemLayout setInputType(final int inputType) {
        mInputType = inputType;
        if (mInputView != null) {
            mInputView.setInputType(mInputType);
        }
        return this;
    }

    /**
     * Set the raw InputType for the EditText field
     *
     * @param inputType EditText InputType flag
     * @return this FormItemLayout for chaining
     */
    public FormItemLayout setRawInputType(final int inputType) {
        mRawInputType = inputType;
        if (mInputView != null) {
            mInputView.setRawInputType(mRawInputType);
        }
        return this;
    }

    /**
     * Set the IME options for the EditText field
     *
     * @param options IME options flag
     * @return this FormItemLayout for chaining
     */
    public FormItemLayout setImeOptions(final int options) {
        mImeOptions = options;
        if (mInputView != null) {
            mInputView.setImeOptions(mImeOptions);
        }
        return this;
    }

    /**
     * Register a callback to be invoked when focus of the input field changed
     */
    @Override
    public void setOnFocusChangeListener(final OnFocusChangeListener l) {
        // Only stores the listener; it receives focus changes of the inner input field, and
        // nothing is registered on this layout itself.
        mFocusChangeListener = l;
    }

    /**
     * Get the Text of this InputField
     *
     * @return current Content
     */
    public String getFieldValue() {
        // Requires the view to be attached; before that mInputView is null.
        return mInputView.getText().toString();
    }

    /**
     * Set the Text of this InputField
     *
     * @param value new Content
     */
    public void setFieldValue(final String value) {
        mFieldValue = value;
        if (mInputView != null) {
            mInputView.setText(mFieldValue);
        }
    }

    /**
     * Pass focus change events of the EditText back to the listener.<br>
     * If non available, do nothing
     */
    @Override
    public void onFocusChange(final View v, final boolean hasFocus) {
        if (mFocusChangeListener != null) {
            mFocusChangeListener.onFocusChange(v, hasFocus);
        }
    }

    /**
     * On click, report the input field as focused to the listener
     */
    @Override
    public void onClick(final View v) {
        // A click is reported as gaining focus, so the listener also fires when an already focused
        // field is tapped again.
        onFocusChange(v, true);
    }
}
