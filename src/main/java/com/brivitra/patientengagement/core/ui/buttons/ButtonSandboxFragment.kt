/*
 * Builds a demo screen in which four CoreButton views (standard, shortcut, link and floating)
 * share every control. A tap on any of them moves all four to the next tone and priority, and each
 * switch pushes one setting (icon side, disabled, loading, orientation) to every button. The wrap
 * and match buttons swap between a short label and a long string to show how the button sets lay
 * out. The view binding exists only between onCreateView and onDestroyView, and every handler
 * reaches views through requireBinding.
 */
package com.brivitra.patientengagement.core.ui.buttons

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import androidx.fragment.app.Fragment
import com.brivitra.patientengagement.core.component.IComponentHost
import com.brivitra.patientengagement.core.databinding.WpCoreButtonSandboxBinding

internal class ButtonSandboxFragment : Fragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView; read only through requireBinding.
     */
    private var binding: WpCoreButtonSandboxBinding? = null
    /**
     * Index into ButtonTone.values() and ButtonPriority.values(); cycleToneAndPriority advances
     * them.
     */
    private var toneIndex = 0
    private var priorityIndex = 0
    /**
     * The buttons that every click and switch handler changes together.
     */
    private val buttons = arrayListOf<CoreButton>()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = WpCoreButtonSandboxBinding.inflate(inflater, container, false)
        return requireBinding().root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the fragment does not keep the destroyed view hierarchy.
        binding = null
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        buttons.add(requireBinding().standardButton)
        buttons.add(requireBinding().shortcutButton)
        buttons.add(requireBinding().linkButton)
        buttons.add(requireBinding().floatingButton)

        requireBinding().standardButton.setOnClickListener { onStandardButtonClick(it) }
        requireBinding().shortcutButton.setOnClickListener { onShortcutButtonClick(it) }
        requireBinding().linkButton.setOnClickListener { onLinkButtonClick(it) }
        requireBinding().floatingButton.setOnClickListener { onFloatingButtonClick(it) }
        requireBinding().iconSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            onPutIconAfterTextChanged(
                buttonView,
                isChecked
            )
        }
        requireBinding().disabledSwitch.setOnCheckedChangeListener { buttonView, isChecked -> onDisabledChanged(buttonView, isChecked) }
        requireBinding().loadingSwitch.setOnCheckedChangeListener { buttonView, isChecked -> onLoadingChanged(buttonView, isChecked) }
        requireBinding().orientationSwitch.setOnCheckedChangeListener { buttonView, isChecked -> onOrientationChanged(buttonView, isChecked) }

        // Each tap compares the current text with the long string and switches to the other one.
        // The first tap sets the long text and the next tap restores the short label.
        requireBinding().wrapButtonOne.setOnClickListener { toggleWrapButtonOneText("This is a long string that will force the button set to be vertical", it) }
        requireBinding().wrapButtonTwo.setOnClickListener { toggleWrapButtonTwoText("This is a long string that will force the button set to be vertical", it) }
        requireBinding().matchButtonOne.setOnClickListener { toggleMatchButtonOneText("This is a long string that will force the button set to be vertical", it) }
        requireBinding().matchButtonTwo.setOnClickListener { toggleMatchButtonTwoText("This is a long string that will force the button set to be vertical", it) }

        // CoreButton.setScrollView only acts when the type is FLOATING and the inner button is a
        // StandardButton; otherwise it just logs.
        requireBinding().floatingButton.setScrollView(requireBinding().scrollView)

        // Uses let, not ?.let, so the block also runs on a null context; the is-check then skips
        // the call. A host that implements IComponentHost gets focus turned off and then on again.
        context.let {
            val focusedView = it
            if (focusedView is IComponentHost) {
                focusedView.onFocusChanged(false)
                focusedView.onFocusChanged(true)
            }
        }
    }

    private fun toggleMatchButtonOneText(longText: String, view: View) {
        requireBinding().matchButtonOne.text =
            if (requireBinding().matchButtonOne.text == longText) "Button One" else longText
    }

    private fun toggleMatchButtonTwoText(longText: String, view: View) {
        requireBinding().matchButtonTwo.text =
            if (requireBinding().matchButtonTwo.text == longText) "Button Two" else longText
    }

    private fun toggleWrapButtonOneText(longText: String, view: View) {
        requireBinding().wrapButtonOne.text =
            if (requireBinding().wrapButtonOne.text == longText) "Button" else longText
    }

    private fun toggleWrapButtonTwoText(longText: String, view: View) {
        requireBinding().wrapButtonTwo.text =
            if (requireBinding().wrapButtonTwo.text == longText) "Second Button" else longText
    }

    private fun onFloatingButtonClick(view: View) {
        cycleToneAndPriority()
    }

    private fun onLinkButtonClick(view: View) {
        cycleToneAndPriority()
    }

    private fun onShortcutButtonClick(view: View) {
        cycleToneAndPriority()
    }

    private fun onStandardButtonClick(view: View) {
        cycleToneAndPriority()
    }

    fun cycleToneAndPriority() {
        // The tone wraps when it reaches size - 1, so the last tone is never chosen. With four
        // tones, taps give tone 1, tone 2, then tone 0 with the priority advanced. The priority
        // wraps at its full size.
        if (++toneIndex == ButtonTone.values().size -1) {
            toneIndex = 0
            if (++priorityIndex == ButtonPriority.values().size) {
                priorityIndex = 0
            }
        }

        for (button in buttons) {
            // Priority is set before tone. CoreButton ignores TERTIARY on a FLOATING button, so
            // the floating button can keep its previous priority.
            button.priority = ButtonPriority.values()[priorityIndex]
            button.tone = ButtonTone.values()[toneIndex]
        }
    }

    private fun onDisabledChanged(
        buttonView: CompoundButton,
        isChecked: Boolean
    ) {
        for (button in buttons) {
            button.setDisabled(isChecked)
        }
    }

    private fun onLoadingChanged(
        buttonView: CompoundButton,
        isChecked: Boolean
    ) {
        for (button in buttons) {
            if(isChecked) {
                // announceLoading sets the loading state first and speaks the text only when
                // accessibility is enabled.
                button.announceLoading("Example developer set loading accessibility announcement")
            } else {
                button.clearLoading()
            }

        }
    }

    private fun onOrientationChanged(
        buttonView: CompoundButton,
        isChecked: Boolean
    ) {
        for (button in buttons) {
            // CoreButton ignores VERTICAL for a FLOATING button, so that button stays horizontal.
            button.orientation =
                if (isChecked) ButtonOrientation.VERTICAL else ButtonOrientation.HORIZONTAL
        }
    }

    private fun onPutIconAfterTextChanged(buttonView: CompoundButton, isChecked: Boolean) {
        for (button in buttons) {
            button.putIconAfterText = isChecked
        }
    }

    private fun requireBinding() : WpCoreButtonSandboxBinding {
        // Throws NullPointerException if called before onCreateView or after onDestroyView.
        return binding!!
    }
}
