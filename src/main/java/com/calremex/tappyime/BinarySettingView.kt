/*
 * Shows a title, caption and switch for one on/off setting, and reports user toggles to a single
 * OnSettingChangeRequested listener instead of flipping its own state. Setters may run on any
 * thread: they edit nextState and post reset, which applies it on the UI thread and copies it into
 * currentState. Widget listeners are removed while reset writes to the widgets, so only user input
 * reaches the listener. Getters read currentState, so they lag behind a setter until the posted
 * reset has run.
 */
package com.calremex.tappyime

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.TextView
import androidx.annotation.AnyThread
import androidx.annotation.StringRes
import androidx.annotation.UiThread
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

/**
 * A view representing a binary setting
 */
class BinarySettingView : ConstraintLayout {

    /**
     * Pending state written by setters. It may run ahead of what is shown.
     */
    private var nextState: BinarySettingViewState = BinarySettingViewState(
        titleText = "",
        descriptionText = "",
        isEnabled = true,
        isChecked = false
    )

    /**
     * State last applied to the widgets. It starts equal to nextState's defaults, so reset skips
     * work until something differs.
     */
    private var currentState: BinarySettingViewState = BinarySettingViewState(
        titleText = "",
        descriptionText = "",
        isEnabled = true,
        isChecked = false
    )

    private lateinit var titleView: TextView
    private lateinit var captionView: TextView
    private lateinit var switchView: SwitchCompat
    private var listener: OnSettingChangeRequested? = null

    constructor(context: Context?) : super(context) {
        init(null)
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        init(attrs)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init(attrs)
    }

    @UiThread
    private fun disableListeners() {
        this.setOnClickListener(null)
        switchView.setOnCheckedChangeListener(null)
    }

    @UiThread
    private fun enableListeners() {
        // A tap on the row asks for the opposite of the shown value and leaves the switch itself
        // untouched.
        this.setOnClickListener {
            if (currentState.isEnabled) {
                listener?.settingChangeRequested(!currentState.isChecked)
            }
        }
        switchView.setOnCheckedChangeListener { _, isChecked ->
            if (currentState.isEnabled) {
                listener?.settingChangeRequested(isChecked)
            } else {
                disableListeners()
                switchView.isChecked = currentState.isChecked
                enableListeners()
            }
        }
    }

    private fun init(attrs: AttributeSet?) {
        LayoutInflater.from(context).inflate(R.layout.binary_option_layout, this)

        titleView = findViewById(R.id.tv_option_title)
        captionView = findViewById(R.id.tv_option_caption)
        switchView = findViewById(R.id.swc_option_state)
        // Matches the widgets to currentState's initial values, because reset leaves them alone
        // when the attributes equal those defaults.
        switchView.isEnabled = true
        switchView.isChecked = false

        val styleable =
            context.theme.obtainStyledAttributes(attrs, R.styleable.BinarySettingView, 0, 0)
        // Layout attributes seed nextState. Missing text becomes empty, changeEnabled defaults to
        // true and checked defaults to false.
        try {
            nextState = BinarySettingViewState(
                titleText = styleable.getString(R.styleable.BinarySettingView_titleText) ?: "",
                descriptionText = styleable.getString(R.styleable.BinarySettingView_descriptionText) ?: "",
                isEnabled = styleable.getBoolean(R.styleable.BinarySettingView_changeEnabled, true),
                isChecked = styleable.getBoolean(R.styleable.BinarySettingView_checked, false)
            )
        } finally {
            // Releases the TypedArray even if reading an attribute throws.
            styleable.recycle()
        }

        enableListeners()
        reset()
    }

    @UiThread
    private fun reset() {
        val sNext = nextState
        // Skips widget writes when nothing changed, e.g. a repeated setChecked(true) posts a reset
        // that does nothing.
        if (currentState != sNext) {
            // Setting isChecked from code would otherwise fire the checked-change listener and
            // report a change the user never made.
            disableListeners()
            titleView.text = sNext.titleText
            captionView.text = sNext.descriptionText
            switchView.isEnabled = sNext.isEnabled
            switchView.isChecked = sNext.isChecked

            if (sNext.isEnabled) {
                titleView.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.colorText
                    )
                )
                captionView.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.colorCaption
                    )
                )
            } else {
                titleView.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.colorDisabled
                    )
                )
                captionView.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.colorDisabled
                    )
                )
            }

            // Recorded before listeners return, so clicks compare against the state now shown.
            currentState = sNext
            enableListeners()
        }
    }

    @AnyThread
    private fun enqueReset() {
        // Each setter posts its own reset. The first to run applies the latest nextState, and
        // later ones find nothing left to change.
        post {
            reset()
        }
    }

    @AnyThread
    fun setTitleRes(@StringRes titleRes: Int) {
        nextState = nextState.copy(
            titleText = context.getString(titleRes) ?: ""
        )
        enqueReset()
    }

    @AnyThread
    fun setDescriptionRes(@StringRes descriptionRes: Int) {
        nextState = nextState.copy(
            descriptionText = context.getString(descriptionRes) ?: ""
        )
        enqueReset()
    }

    @AnyThread
    fun setChecked(checked: Boolean) {
        nextState = nextState.copy(
            isChecked = checked
        )
        enqueReset()
    }

    @AnyThread
    fun setChangeEnabled(enabled: Boolean) {
        nextState = nextState.copy(
            isEnabled = enabled
        )
        enqueReset()
    }

    @AnyThread
    fun getChecked() = currentState.isChecked

    @AnyThread
    fun getChangeEnabled() = currentState.isEnabled

    @AnyThread
    fun setSettingListener(listener: OnSettingChangeRequested) {
        this.listener = listener
    }

    fun removeSettingListener() {
        listener = null
    }

    interface OnSettingChangeRequested {
        fun settingChangeRequested(isChecked: Boolean)
    }
}
