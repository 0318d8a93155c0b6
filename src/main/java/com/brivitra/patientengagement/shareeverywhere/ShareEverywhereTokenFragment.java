/*
 * Shows an active share token with a live countdown to its expiration, instructions naming the
 * accessor, and a dismiss control. A caller builds it through newInstance, which packs the token,
 * expiration, accessor name and patient context into the arguments bundle. onCreate copies those
 * values into fields, and onCreateView reads the fields to fill the layout. The countdown runs
 * only between onResume and onPause: each resume starts a fresh timer from the current time to the
 * expiration, and each pause cancels it. Expiry and dismissal are reported, with the token string,
 * through the ShareTokenListener given to setShareTokenListener.
 */
package com.brivitra.patientengagement.shareeverywhere;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;

import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Fragment displays the shareToken, expiration of the shareToken, instructions,
 * and a button to dismiss the shareToken.
 */
public class ShareEverywhereTokenFragment extends Fragment {
	/**
	 * Bundle keys for the arguments written by newInstance and read back in onCreate; the
	 * class-name prefix keeps them apart from other keys in the same bundle.
	 */
	private static final String ARG_SHARE_TOKEN = ".shareeverywhere.ShareEverywhereTokenFragment#ARG_SHARE_TOKEN";
	private static final String ARG_EXPIRATION = ".shareeverywhere.ShareEverywhereTokenFragment#ARG_EXPIRATION";
	private static final String ARG_ACCESSOR_NAME = ".shareeverywhere.ShareEverywhereTokenFragment#ARG_ACCESSOR_NAME";
	private static final String ARG_PATIENT_CONTEXT = ".shareeverywhere.ShareEverywhereTokenFragment#ARG_PATIENT_CONTEXT";

	/**
	 * These values are filled from the arguments in onCreate and then shared by view building, the
	 * countdown and the listener callbacks.
	 */
	private String shareToken;
	private Date expiration;
	private String accessorName;
	/**
	 * The listener is optional; while it is null, expiry and dismissal still happen on screen but
	 * nobody is told.
	 */
	private ShareTokenListener listener;
	private PatientContext patientContext;

	/**
	 * Non-null only while a countdown is running, from onResume until cancelCountdown clears it on
	 * pause.
	 */
	private CountDownTimer countDownTimer;

	/**
	 * Both callbacks receive the token string, so a host that shows several tokens can tell which
	 * one expired or was dismissed.
	 */
	public interface ShareTokenListener {
		void onShareTokenExpired(String shareToken);

		void onShareTokenDismissed(String shareToken);
	}

	/**
	 * Inserts the site address into the localized instructions as a format argument, then finds it
	 * again with indexOf and colors and bolds exactly that many characters; only the first
	 * occurrence is styled.
	 */
	private SpannableStringBuilder buildInstructionText() {
		String instructionText = getContext() != null ?
				StringUtils.getFormattedString(getContext(),
						R.string.wp_share_everywhere_active_token_instructions,
						accessorName, "www.shareeverywhere.com") : "";
		SpannableStringBuilder spannable = new SpannableStringBuilder(instructionText);

		String formattedURLToken = "www.shareeverywhere.com";
		int urlIndex = instructionText.indexOf(formattedURLToken);
		int urlColor = this.getContext().getResources().getColor(R.color.wp_share_everywhere_token_card_color);
		spannable.setSpan(new ForegroundColorSpan(urlColor), urlIndex, urlIndex + formattedURLToken.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		spannable.setSpan(new StyleSpan(Typeface.BOLD), urlIndex, urlIndex + formattedURLToken.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

		return spannable;
	}

	/**
	 * The values travel in the arguments Bundle rather than in constructor fields, so they are
	 * still there when the framework recreates the fragment with its no-argument constructor.
	 */
	public static ShareEverywhereTokenFragment newInstance(String shareToken, Date expiration,
														   String accessorName, PatientContext patientContext) {
		ShareEverywhereTokenFragment fragment = new ShareEverywhereTokenFragment();
		Bundle args = new Bundle();
		args.putString(ARG_SHARE_TOKEN, shareToken);
		args.putSerializable(ARG_EXPIRATION, expiration);
		args.putString(ARG_ACCESSOR_NAME, accessorName);
		args.putParcelable(ARG_PATIENT_CONTEXT, patientContext);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * The remaining time is measured from the current clock on every call, so a resume after a
	 * pause shows the true time left. The text is set once before start so it appears without
	 * waiting for the first tick; for example, an expiration 90,000 ms ahead shows 1:30 at once
	 * and then counts down once a second.
	 */
	private void startCountdown() {
		Date now = new Date();
		long totalMillis = expiration.getTime() - now.getTime();
		updateExpirationText(totalMillis);
		countDownTimer = new CountDownTimer(totalMillis, TimeUnit.SECONDS.toMillis(1)) {
			@Override
			public void onTick(long millisUntilFinished) {
				updateExpirationText(millisUntilFinished);
			}

			// Runs once, when the remaining time reaches zero, and reports the token as expired.
			@Override
			public void onFinish() {
				if (listener != null) {
					listener.onShareTokenExpired(shareToken);
				}
			}
		};
		countDownTimer.start();
	}

	/**
	 * Clearing the field after cancel lets a second call do nothing.
	 */
	private void cancelCountdown() {
		if (countDownTimer != null) {
			countDownTimer.cancel();
			countDownTimer = null;
		}
	}

	/**
	 * Formats the remaining milliseconds as minutes and zero-padded seconds; for example, 125,000
	 * ms gives 2 minutes and 125 % 60 = 5 seconds, shown as "2:05". Minutes are not capped at 60,
	 * so 3,900,000 ms shows "65:00". Locale.US keeps the digits the same on every device language.
	 * The text is written straight into the view, so it needs the fragment's view to exist.
	 */
	private void updateExpirationText(long millis) {
		int minutes = (int) TimeUnit.MILLISECONDS.toMinutes(millis);
		int seconds = (int) (TimeUnit.MILLISECONDS.toSeconds(millis) % TimeUnit.MINUTES.toSeconds(1));
		String time = String.format(Locale.US, "%d:%02d", minutes, seconds);
		String expirationText = this.getContext().getString(R.string.wp_share_everywhere_token_expiration, time);
		((TextView) this.getView().findViewById(R.id.wp_share_everywhere_share_token_expiration)).setText(expirationText);
	}

	/**
	 * Public so a host can dismiss the token itself, in addition to the on-screen button.
	 */
	public void dismissToken() {
		if (listener != null) {
			listener.onShareTokenDismissed(shareToken);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args == null) {
			return;
		}

		// Each field is taken from the arguments only while it is still null, so a value already
		// held by this instance is not overwritten.
		if (shareToken == null) {
			shareToken = args.getString(ARG_SHARE_TOKEN);
		}
		if (expiration == null) {
			expiration = (Date) args.getSerializable(ARG_EXPIRATION);
		}
		if (accessorName == null) {
			accessorName = args.getString(ARG_ACCESSOR_NAME);
		}
		if (patientContext == null) {
			patientContext = args.getParcelable(ARG_PATIENT_CONTEXT);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.wp_sew2_token_fragment, container, false);
		// The background takes the organization's branded color only when an organization is
		// present; otherwise the layout's own background stays.
		if (patientContext.getOrganization() != null) {
			v.setBackgroundColor(patientContext.getOrganization().getTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
		}

		TextView instructionTextView = v.findViewById(R.id.wp_share_everywhere_token_instructions);
		instructionTextView.setText(buildInstructionText());

		TextView tokenTextView = v.findViewById(R.id.wp_share_everywhere_share_token);
		tokenTextView.setText(shareToken);

		ImageView dismissTokenButtonIcon = v.findViewById(R.id.wp_share_everywhere_dismiss_token_button_icon);
		TextView dismissTokenButtonTitle = v.findViewById(R.id.wp_share_everywhere_dismiss_token_button_title);

		// The dismiss button's tint comes from the current theme supplied by ContextProvider, not
		// from the patient's organization, and is left unchanged when no theme is set.
		IPETheme theme = ContextProvider.getCurrentTheme();
		if (theme != null) {
			int tintColor = theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR);
			UiUtil.applyTint(dismissTokenButtonIcon.getDrawable(), tintColor);
			dismissTokenButtonTitle.setTextColor(tintColor);
		}

		LinearLayout dismissTokenButton = v.findViewById(R.id.wp_share_everywhere_dismiss_token_button);
		dismissTokenButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismissToken();
			}
		});
		return v;
	}

	@Override
	public void onPause() {
		super.onPause();
		cancelCountdown();
	}

	@Override
	public void onResume() {
		super.onResume();
		startCountdown();
	}

	@Override
	public void onStart() {
		super.onStart();
		//notify Accessibility that the display has changed
		final TextView titleView = this.getView().findViewById(R.id.wp_share_everywhere_token_title);
		// Posting defers the focus event to a later turn of the view's message queue instead of
		// sending it during onStart.
		titleView.post(new Runnable() {
			@Override
			public void run() {
				//move accessibility focus to the token title
				titleView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
			}
		});
	}

	public void setShareTokenListener(ShareTokenListener listener) {
		this.listener = listener;
	}

}
