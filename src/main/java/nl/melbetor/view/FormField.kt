/*
 * Builds a labelled form input as one view: a layout holding a label TextView and an EditText is
 * inflated into this LinearLayoutCompat, then the custom XML attributes are read once and applied
 * to those two children. The input type arrives as a string name and is turned into Android
 * InputType flags. The names "date" and "time" make the field non-focusable and open a picker
 * dialog when it is tapped. Error state is shared between the label colour and the EditText error,
 * and typing clears it. Both view references are set during construction, so no public method
 * works until initFormField has run.
 */
package nl.melbetor.view

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.widget.LinearLayoutCompat

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog

import java.util.Calendar

import nl.melbetor.R
import nl.melbetor.helper.ResourceHelper
import nl.alverex.wemalibrary.formatDate
import nl.alverex.wemalibrary.globalContext
import nl.alverex.wemalibrary.isNotEmpty

/**
 * Both constructors hand off to initFormField; the one-argument form passes a null AttributeSet,
 * so every attribute keeps its default below.
 */
class FormField : LinearLayoutCompat {

    /**
     * Holds the attribute's string name, not the flag value; translateInputType converts it on
     * each use, and the empty default falls through to TYPE_CLASS_TEXT.
     */
    private var inputType: String = ""
    /**
     * Text the field held just before the date picker cleared it, put back by the picker's cancel
     * listener.
     */
    private var tempDateStorage: String? = null
    private var label: String = ""
    private var hint: String = ""
    private var imeOptions: String = ""
    /**
     * These three stay null when the attribute is absent, so the EditText keeps its own default
     * rather than getting 0.
     */
    private var inputGravity: Int? = null
    private var inputLines: Int? = null
    private var minInputLines: Int? = null
    /**
     * Unlike the nullable values above, this is always applied, so 0 means no minimum height.
     */
    private var minInputHeight: Int = 0
    private var inputDrawableLeft: Drawable? = null
    private var inputDrawableRight: Drawable? = null
    private var inputDrawableTop: Drawable? = null
    private var inputDrawableBottom: Drawable? = null
    /**
     * The date, time and onClick input types set the EditText non-focusable after this value is
     * applied, so for those types true here has no lasting effect.
     */
    private var isInputFocusable: Boolean = true

    /**
     * Assigned in initFormField right after inflation; any method that touches these before that
     * point throws UninitializedPropertyAccessException.
     */
    private lateinit var fieldActual: EditText
    private lateinit var fieldLabel: TextView

    constructor(context: Context) : super(context) {
        this.initFormField(context, null)
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        this.initFormField(context, attributeSet)
    }

    private fun initFormField(context: Context, attributeSet: AttributeSet?) {
        // Passing this as the root attaches the inflated label and EditText as children, which is
        // what lets findViewById below find them.
        LayoutInflater
                .from(globalContext)
                .inflate(R.layout.form_field, this)

        layoutParams = LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT)

        // Must be recycled once all reads are done, which happens at the end of this method.
        val typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.FormField, 0, 0)

        // Each hasValue guard keeps the field's default when the attribute is not set in XML.
        if (typedArray.hasValue(R.styleable.FormField_label)) {
            label = typedArray.getString(R.styleable.FormField_label)!!
        }
        if (typedArray.hasValue(R.styleable.FormField_hint)) {
            hint = typedArray.getString(R.styleable.FormField_hint)!!
        }
        if (typedArray.hasValue(R.styleable.FormField_inputType)) {
            inputType = typedArray.getString(R.styleable.FormField_inputType)!!
        }
        if (typedArray.hasValue(R.styleable.FormField_imeOptions)) {
            imeOptions = typedArray.getString(R.styleable.FormField_imeOptions)!!
        }
        if (typedArray.hasValue(R.styleable.FormField_inputFocusable)) {
            isInputFocusable = typedArray.getBoolean(R.styleable.FormField_inputFocusable, true)
        }
        if (typedArray.hasValue(R.styleable.FormField_inputLines)) {
            inputLines = typedArray.getInteger(R.styleable.FormField_inputLines, 0)
        }
        if (typedArray.hasValue(R.styleable.FormField_inputMinLines)) {
            minInputLines = typedArray.getInteger(R.styleable.FormField_inputMinLines, 0)
        }
        if (typedArray.hasValue(R.styleable.FormField_inputMinHeight)) {
            minInputHeight = typedArray.getDimensionPixelSize(R.styleable.FormField_inputMinHeight, 0)
        }
        if (typedArray.hasValue(R.styleable.FormField_inputGravity)) {
            // Integer.decode accepts decimal, "0x" hex or leading-zero octal text, so "0x11" and
            // "17" both give 17; other text throws NumberFormatException.
            inputGravity = Integer.decode(typedArray.getString(R.styleable.FormField_inputGravity)!!)
        }

        // On API 21 and up the drawable is read straight from the TypedArray; on older versions
        // the resource id is read, with -1 marking a missing attribute, and loaded through
        // ResourceHelper.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            inputDrawableLeft = typedArray.getDrawable(R.styleable.FormField_inputDrawableLeft)
            inputDrawableRight = typedArray.getDrawable(R.styleable.FormField_inputDrawableRight)
            inputDrawableTop = typedArray.getDrawable(R.styleable.FormField_inputDrawableTop)
            inputDrawableBottom = typedArray.getDrawable(R.styleable.FormField_inputDrawableBottom)
        }
        else {
            val inputDrawableLeftId    = typedArray.getResourceId(R.styleable.FormField_inputDrawableLeft, -1)
            val inputDrawableRightId   = typedArray.getResourceId(R.styleable.FormField_inputDrawableRight, -1)
            val inputDrawableTopId     = typedArray.getResourceId(R.styleable.FormField_inputDrawableTop, -1)
            val inputDrawableBottomId  = typedArray.getResourceId(R.styleable.FormField_inputDrawableBottom, -1)

            if (inputDrawableLeftId != -1) {
                inputDrawableLeft = ResourceHelper.getDrawable(inputDrawableLeftId)
            }
            if (inputDrawableRightId != -1) {
                inputDrawableRight = ResourceHelper.getDrawable(inputDrawableRightId)
            }
            if (inputDrawableTopId != -1) {
                inputDrawableTop = ResourceHelper.getDrawable(inputDrawableTopId)
            }
            if (inputDrawableBottomId != -1) {
                inputDrawableBottom = ResourceHelper.getDrawable(inputDrawableBottomId)
            }
        }

        // Both ids must exist in R.layout.form_field, or findViewById returns null and the
        // lateinit assignment fails.
        fieldActual = findViewById(R.id.fieldActual)
        fieldLabel  = findViewById(R.id.fieldLabel)

        fieldLabel.text = label
        fieldActual.hint = hint
        fieldActual.imeOptions = translateImeOptions(imeOptions)
        fieldActual.inputType = translateInputType(inputType)
        fieldActual.isFocusable = isInputFocusable

        if (inputGravity != null) {
            fieldActual.gravity = inputGravity!!
        }
        if (inputLines != null) {
            fieldActual.setLines(inputLines!!)
        }
        if (minInputLines != null) {
            fieldActual.minLines = minInputLines!!
        }
        // This is the relative variant, so the "left" drawable goes to the start and the "right"
        // one to the end; in right-to-left layouts they change sides.
        fieldActual.setCompoundDrawablesRelativeWithIntrinsicBounds(inputDrawableLeft, inputDrawableTop, inputDrawableRight, inputDrawableBottom)
        fieldActual.minHeight = minInputHeight

        // Clears any error once the text becomes non-empty; emptying the field does not set the
        // error again, that only happens through setErrorIfEmpty.
        fieldActual.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                if (p0.toString().isNotEmpty()) {
                    setError(null)
                }
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun afterTextChanged(p0: Editable?) {
            }
        })

        // This runs after the generic setup, so it overrides the focusable value applied from
        // isInputFocusable above.
        when(inputType) {
            "date" -> {
                // Non-focusable keeps the soft keyboard away, so a tap only fires this listener
                // and opens the picker.
                fieldActual.setOnClickListener {
                    displayCustomDatePicker(fieldActual, label, "FormFieldDatePicker")
                }
                fieldActual.isFocusable = false
            }

            "time" -> {
                fieldActual.setOnClickListener {
                    displayCustomTimePicker(fieldActual, label, "FormFieldTimePicker")
                }
                fieldActual.isFocusable = false
            }

            "textMultiLine" -> {
                fieldActual.setSingleLine(false)
            }

            "onClick" -> {
                fieldActual.isFocusable = false
                // The listener does nothing itself, but setOnClickListener marks the view
                // clickable, so the field reacts to taps while staying non-focusable.
                fieldActual.setOnClickListener {}
            }
        }

        // After this call the TypedArray must not be read again.
        typedArray.recycle()
    }

    /**
     * A null argument is ignored, so the current text stays rather than being cleared.
     */
    fun setText(text: String?) {
        if (text != null) {
            fieldActual.setText(text)
        }
    }

    /**
     * Returns the EditText's live Editable, so changing it changes the field.
     */
    fun getText(): Editable {
        return fieldActual.text
    }

    fun isNotEmpty(): Boolean {
        return fieldActual.isNotEmpty()
    }

    /**
     * Only the keyboard flags change; the date or time click behaviour and the focusability chosen
     * in initFormField are not added or removed.
     */
    fun setInputType(type: String) {
        this.inputType = type
        fieldActual.inputType = translateInputType(inputType)
    }

    /**
     * Returns the translated flag value, not the stored string name.
     */
    fun getInputType(): Int {
        return translateInputType(inputType)
    }

    fun setLabel(label: String) {
        this.label = label
        fieldLabel.text = label
    }

    fun getLabel(): String {
        return label
    }

    val labelView: TextView
        get() = fieldLabel

    val actualField: EditText
        get() = fieldActual

    /**
     * Decides through the library isNotEmpty extension on the EditText, either clearing the error
     * or showing the not-filled-in message.
     */
    fun setErrorIfEmpty() {
        if (isNotEmpty()) {
            setError(null)
        } else {
            setError(globalContext.getString(R.string.validation_error_not_filled_in))
        }
    }

    /**
     * Null clears the EditText error and restores the default label colour; any non-null text
     * colours the label as an error.
     */
    fun setError(text: String?) {
        if (text == null) {
            fieldLabel.setTextColor(ResourceHelper.getColor(R.color.default_text_color))
        } else {
            fieldLabel.setTextColor(ResourceHelper.getColor(R.color.form_text_error))
        }
        fieldActual.error = text
    }

    /**
     * Same label colouring as the overload above, but the given icon is shown with the error
     * message.
     */
    fun setError(text: String?, icon: Drawable) {
        if (text == null) {
            fieldLabel.setTextColor(ResourceHelper.getColor(R.color.default_text_color))
        } else {
            fieldLabel.setTextColor(ResourceHelper.getColor(R.color.form_text_error))
        }
        fieldActual.setError(text, icon)
    }

    /**
     * Opens on today's date whatever the field shows, and clears the field while the dialog is
     * open; cancelling writes the saved text back.
     */
    private fun displayCustomDatePicker(textView: EditText, title: String, key: String) {
        // The previous text is put back if the picker is cancelled
        tempDateStorage = textView.text.toString()
        textView.text.clear()
        val calendar = Calendar.getInstance()

        // monthOfYear is zero-based, so 0 becomes "01"; day 5, month 0 produces "05-01-" followed
        // by the year. The display text uses the "EE d MMM yyyy" pattern, and contentDescription
        // keeps the plain day-month-year string for later reading.
        val datePickerDialog = DatePickerDialog.newInstance({ view, year, monthOfYear, dayOfMonth ->
            val dateInFormatted = String.format("%02d-%02d-%d", dayOfMonth, monthOfYear + 1, year).formatDate("EE d MMM yyyy")
            textView.setText(dateInFormatted)

            val dateInSerializable = String.format("%02d-%02d-%d", dayOfMonth, monthOfYear + 1, year)
            textView.contentDescription = dateInSerializable
        }
                , calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
        datePickerDialog.isThemeDark = false
        datePickerDialog.setTitle(title)
        datePickerDialog.accentColor = ResourceHelper.getColor(R.color.colorPrimary)
        datePickerDialog.setOnCancelListener { textView.setText(tempDateStorage) }
        datePickerDialog.show(globalContext.supportFragmentManager, key)
    }

    /**
     * Starts the dialog at the time already in the field, or at 00:00 when the field is empty.
     */
    fun displayCustomTimePicker(textView: EditText, title: String, key: String) {
        val time = Calendar.getInstance()

        if (textView.text.isEmpty()) {
            time.set(Calendar.HOUR_OF_DAY, 0)
            time.set(Calendar.MINUTE, 0)
        } else {
            // Expects "HH:mm" text as written by the callback below: "09:45" gives hour 9 from
            // characters 0 to 2 and minute 45 from characters 3 to 5.
            val hourString = textView.text.subSequence(0, 2).toString()
            val minuteString = textView.text.subSequence(3, 5).toString()
            val hour = hourString.toInt()
            val minute = minuteString.toInt()
            time.set(Calendar.HOUR_OF_DAY, hour)
            time.set(Calendar.MINUTE, minute)
        }

        // The true argument selects 24-hour mode; hour 7 and minute 30 are written as "07:30", the
        // same form the parsing above reads.
        val timePickerDialog = TimePickerDialog.newInstance({ view, hourOfDay, minute, second ->
                textView.setText(String.format("%02d:%02d", hourOfDay, minute))
        }, time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), true
        )
        timePickerDialog.isThemeDark = false
        timePickerDialog.setTitle(title)
        // The 15 sets the minute interval, so only quarter-hour minutes can be picked.
        timePickerDialog.setTimeInterval(1, 15, 60)
        timePickerDialog.accentColor = ResourceHelper.getColor(R.color.colorPrimary)
        timePickerDialog.show(globalContext.supportFragmentManager, key)
    }

    /**
     * Builds the flag value by OR-ing the input class with a flag or variation; any unlisted name,
     * including the empty default, gives plain TYPE_CLASS_TEXT.
     */
    private fun translateInputType (input: String): Int {
        return when (input) {
            "none" -> InputType.TYPE_NULL
            "text" -> InputType.TYPE_CLASS_TEXT
            "textCapCharacters" -> InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS or InputType.TYPE_CLASS_TEXT
            "textCapWords" -> InputType.TYPE_TEXT_FLAG_CAP_WORDS or InputType.TYPE_CLASS_TEXT
            "textCapSentences" -> InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_CLASS_TEXT
            "textAutoCorrect" -> InputType.TYPE_TEXT_FLAG_AUTO_CORRECT or InputType.TYPE_CLASS_TEXT
            "textAutoComplete" -> InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE or InputType.TYPE_CLASS_TEXT
            "textMultiLine" -> InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_CLASS_TEXT
            "textNoSuggestions" -> InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or InputType.TYPE_CLASS_TEXT
            "textUri" -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
            "textEmailAddress" -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            "textEmailSubject" -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_SUBJECT
            "textShortMessage" -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE
            "textLongMessage" -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE
            "textPersonName" -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PERSON_NAME
            "textPostalAddress" -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS
            "textPassword" -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            "textVisiblePassword" -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            "textWebEditText" -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT
            "textFilter" -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_FILTER
            "textPhonetic" -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PHONETIC
            "textWebEmailAddress" -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS
            "textWebPassword" -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD
            "number" -> InputType.TYPE_CLASS_NUMBER
            "numberSigned" -> InputType.TYPE_NUMBER_FLAG_SIGNED or InputType.TYPE_CLASS_NUMBER
            "numberDecimal" -> InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_CLASS_NUMBER
            "numberPassword" -> InputType.TYPE_NUMBER_VARIATION_PASSWORD or InputType.TYPE_CLASS_NUMBER
            "phone" -> InputType.TYPE_CLASS_PHONE
            "datetime" -> InputType.TYPE_CLASS_DATETIME
            "date" -> InputType.TYPE_CLASS_DATETIME or InputType.TYPE_DATETIME_VARIATION_DATE
            "time" -> InputType.TYPE_CLASS_DATETIME or InputType.TYPE_DATETIME_VARIATION_TIME

            else -> InputType.TYPE_CLASS_TEXT
        }
    }

    /**
     * Maps only IME action values, not IME flags; unlisted names, including the empty default,
     * give IME_ACTION_NONE.
     */
    private fun translateImeOptions (option: String): Int {
        return when (option) {
            "actionUnspecified" -> EditorInfo.IME_ACTION_UNSPECIFIED
            "actionNone"-> EditorInfo.IME_ACTION_NONE
            "actionGo" -> EditorInfo.IME_ACTION_GO
            "actionSearch" -> EditorInfo.IME_ACTION_SEARCH
            "actionDone"-> EditorInfo.IME_ACTION_DONE
            "actionNext" -> EditorInfo.IME_ACTION_NEXT
            "actionPrevious" -> EditorInfo.IME_ACTION_PREVIOUS

            else -> EditorInfo.IME_ACTION_NONE
        }
    }
}
