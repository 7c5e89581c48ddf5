/*
 * Shows a non-cancelable consent dialog built from a ConsentPage and reports the user's choices as
 * PageAction events through an Rx subject. show stores the page in the fragment arguments, and
 * onCreate reads it back and caches screen and resource values. onCreateView binds the views and
 * calls updateConsentPage, which picks constraint sets by page id, applies them with a short
 * bounds transition, fills the texts, remeasures the scroll area and rewrites link spans. Buttons
 * and links emit POSITIVE, NEGATIVE, OPTIONS or LINK_CLICK actions, and dismissal completes the
 * stream, so callers should subscribe through asActionObservable before any event is emitted.
 */
package com.lorrafen.consent;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.transition.ChangeBounds;
import androidx.transition.Transition;
import androidx.transition.TransitionListenerAdapter;
import androidx.transition.TransitionManager;

import com.lorrafen.consent.model.ConsentPage;
import com.lorrafen.consent.model.PageAction;
import com.lorrafen.consent.model.PageActionEvent;
import com.lorrafen.consent.utils.URLSpanNoUnderline;
import com.lorrafen.extensions.AppExtKt;
import com.lorrafen.extensions.TextExtKt;
import com.lorrafen.web.ui.WebViewDialog;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

/**
 * The main dialog containing the text for user be aware.
 */
@SuppressWarnings("FieldCanBeLocal")
public class ConsentDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Argument key for the parcelable page; updateConsentPage rewrites it so a recreated view
     * shows the latest page rather than the first one.
     */
    private static final String PARAM_CONSENT_PAGE = "CONSENT_PAGE";

    private View root;
    private ConstraintLayout content;
    private ImageView ivBg;
    private TextView tvMessage;
    private TextView tvTitle;
    private TextView tvNotes;
    private TextView btnPositive;
    private TextView btnNegative;
    private TextView btnOptions;
    private SwitchCompat switchPersAd;

    private NestedScrollView scroll;
    private ConstraintLayout scrollContent;
    private View scrollIndicatorUp;
    private View scrollIndicatorDown;

    /**
     * Current page, read by view setup, the switch listener and the click handlers; setConstraints
     * stores constraint sets and the vertical-controls flag on it, and the switch stores its
     * checked state on it.
     */
    private ConsentPage mConsentPage;
    /**
     * Last link dialog opened by openLink, kept so a new link tap can dismiss the previous one
     * first.
     */
    private WebViewDialog mWebViewDialog;

    private ChangeBounds mChangeBounds;
    /**
     * Read as a raw float and used as a fraction of screen width per side; with margin 0.05 and a
     * 1080 px screen, each side loses 54 px.
     */
    private float margin;
    private float contentPadding;
    private int screenWidth;
    private int screenHeight;
    /**
     * Fractions of the measured content height used by remeasure; pages with vertical controls use
     * scrollVBThreshold instead.
     */
    private float scrollThreshold;
    private float scrollVBThreshold;
    private String mAppName;
    private boolean isTablet;

    /**
     * A PublishSubject delivers only events emitted after subscription, so actions fired while
     * nobody is subscribed are lost; hasObservers lets callers check for that.
     */
    private final PublishSubject<PageAction> mActionSubject = PublishSubject.create();
    /**
     * The up indicator shows only while the view can scroll further up (negative direction) and
     * the down indicator only while it can scroll further down; the scroll arguments are ignored.
     */
    private final NestedScrollView.OnScrollChangeListener mScrollListener = (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
        if (scrollIndicatorUp != null) {
            scrollIndicatorUp.setVisibility(scroll.canScrollVertically(-1) ? View.VISIBLE : View.INVISIBLE);
        }
        if (scrollIndicatorDown != null) {
            scrollIndicatorDown.setVisibility(scroll.canScrollVertically(1) ? View.VISIBLE : View.INVISIBLE);
        }
    };

    public static ConsentDialog show(FragmentActivity context, ConsentPage consentPage) {
        Bundle arguments = new Bundle();
        arguments.putParcelable(PARAM_CONSENT_PAGE, consentPage);
        return show(context, arguments);
    }

    /**
     * A newly constructed fragment normally has no arguments, so args become its bundle; the else
     * branch copies into an existing bundle instead of replacing it. The class simple name is the
     * fragment tag.
     */
    public static ConsentDialog show(FragmentActivity context, Bundle args) {
        ConsentDialog dialog = new ConsentDialog();
        if (dialog.getArguments() == null) {
            dialog.setArguments(args);
        } else {
            dialog.getArguments().clear();
            dialog.getArguments().putAll(args);
        }
        dialog.show(context.getSupportFragmentManager(), ConsentDialog.class
                .getSimpleName());
        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back presses and outside taps do not close the dialog; it ends only when code dismisses
        // it.
        setCancelable(false);
        // The retained instance keeps mConsentPage, the subject and its subscribers across
        // configuration changes, while the views are rebuilt each time.
        setRetainInstance(true);

        if (getArguments() != null) {
            mConsentPage = getArguments().getParcelable(PARAM_CONSENT_PAGE);
        }
        mChangeBounds = new ChangeBounds();
        // When the 100 ms bounds animation ends, the scroll position and indicators are refreshed,
        // because sizes are final only after the transition.
        mChangeBounds.setDuration(100);
        mChangeBounds.addListener(new TransitionListenerAdapter() {
            @Override
            public void onTransitionEnd(@NonNull Transition transition) {
                postScrollIndicator();
            }
        });
        // Any device_type value other than "phone" counts as a tablet, which makes remeasure
        // always shrink the scroll area.
        isTablet = !getResources().getString(R.string.device_type).equals("phone");
        // Screen size is captured once here; remeasure keeps using these cached values.
        screenHeight = getResources().getDisplayMetrics().heightPixels;
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        contentPadding = getResources().getDimension(R.dimen.eb_consent_content_padding);
        TypedValue typedValue = new TypedValue();
        // getValue with resolveRefs true plus getFloat reads the dimen as a plain number, not a
        // pixel size.
        getResources().getValue(R.dimen.eb_consent_margin_left, typedValue, true);
        margin = typedValue.getFloat();
        getResources().getValue(R.dimen.eb_consent_scroll_threshold, typedValue, true);
        scrollThreshold = typedValue.getFloat();
        getResources().getValue(R.dimen.eb_consent_scroll_vb_threshold, typedValue, true);
        scrollVBThreshold = typedValue.getFloat();
        // The app name is passed as the format argument of the title string in updateConsentPage.
        mAppName = AppExtKt.getName(getActivity());
        // setStyle takes effect only when called before the dialog is created, which is why it
        // sits in onCreate.
        setStyle(STYLE_NORMAL, R.style.eb_consent_BasicDialogTheme);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Runs in onStart because the dialog window exists by then; the system UI flags are
            // passed as a raw integer on API 28 and above.
            getDialog().getWindow().getDecorView().setSystemUiVisibility(4871);
        }
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        // Clearing the dismiss message keeps the old dialog from reporting a dismissal when a
        // retained instance loses its view, so onDismiss and the subject's completion do not fire
        // on recreation.
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        // With these fields null, isViewsNonNull fails and updateConsentPage only stores the page
        // until the next onCreateView.
        root = null;
        content = null;
        tvMessage = null;
        tvTitle = null;
        tvNotes = null;
        ivBg = null;
        btnPositive = null;
        btnNegative = null;
        btnOptions = null;
        switchPersAd = null;
        super.onDestroyView();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.eb_consent_consent_dialog, container, false);
        content = root.findViewById(R.id.content);
        tvMessage = root.findViewById(R.id.tvMessage);
        tvTitle = root.findViewById(R.id.tvTitle);
        ivBg = root.findViewById(R.id.bg);
        btnPositive = root.findViewById(R.id.btnPositive);
        btnNegative = root.findViewById(R.id.btnNegative);
        btnOptions = root.findViewById(R.id.btnOptions);
        switchPersAd = root.findViewById(R.id.switchPersAd);
        tvNotes = root.findViewById(R.id.tvNotes);
        scroll = root.findViewById(R.id.scroll);
        scrollContent = root.findViewById(R.id.scrollContent);
        scrollIndicatorUp = root.findViewById(R.id.scrollIndicatorUp);
        scrollIndicatorDown = root.findViewById(R.id.scrollIndicatorDown);

        // State saving is off for both texts; their content is rebuilt from mConsentPage every
        // time the view is created.
        tvMessage.setSaveEnabled(false);
        tvNotes.setSaveEnabled(false);

        btnPositive.setOnClickListener(this);
        btnNegative.setOnClickListener(this);
        btnOptions.setOnClickListener(this);
        // LinkMovementMethod makes the link spans clickable, which the spans installed by
        // addCustomActionSpan rely on.
        tvMessage.setMovementMethod(LinkMovementMethod.getInstance());
        tvNotes.setMovementMethod(LinkMovementMethod.getInstance());
        switchPersAd.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // The checked state is stored on the page only when the page defines a switch label,
            // the same case in which updateConsentPage shows the switch's state.
            if (mConsentPage != null && mConsentPage.getSwitch() > 0) {
                mConsentPage.setSwitchChecked(isChecked);
            }
        });
        scroll.setOnScrollChangeListener(mScrollListener);
        setBackground();
        // On recreation the page taken from the arguments or the retained field is reapplied to
        // the fresh views.
        if (mConsentPage != null) {
            updateConsentPage(mConsentPage);
        }
        return root;
    }

    public Observable<PageAction> asActionObservable() {
        return mActionSubject;
    }

    /**
     * Check if there are any listeners registered
     * @return Returns {@code true} if there are any listeners, {@code false} otherwise
     */
    public boolean hasObservers() {
        return mActionSubject.hasObservers();
    }

    /**
     * Updates current consent page.
     * @param consentPage new consent page
     */
    public void updateConsentPage(@NonNull ConsentPage consentPage) {
        mConsentPage = consentPage;
        if (getArguments() != null) {
            getArguments().putParcelable(PARAM_CONSENT_PAGE, mConsentPage);
        }
        // Before onCreateView or after onDestroyView, only the page and arguments are updated; the
        // UI follows when the view is created again.
        if (!isViewsNonNull()) {
            return;
        }
        Context context = getContext();
        if(context == null) {
            return;
        }
        // setConstraints stores new sets on the page first, so the null checks below fail only for
        // ids it does not handle.
        setConstraints(context, mConsentPage);
        // beginDelayedTransition must precede applyTo so the constraint change animates with
        // mChangeBounds and triggers its end listener.
        TransitionManager.beginDelayedTransition(content, mChangeBounds);
        if (mConsentPage.getConstraintSet() != null) {
            mConsentPage.getConstraintSet().applyTo(content);
        }
        if (mConsentPage.getConstraintSetScroll() != null) {
            mConsentPage.getConstraintSetScroll().applyTo(scrollContent);
        }
        // A resource id of zero or less means "not set" and leaves the previous text in place.
        if (mConsentPage.getTitle() > 0) {
            tvTitle.setText(getResources().getString(mConsentPage.getTitle(), mAppName));
        }
        if (TextExtKt.nonEmpty(mConsentPage.getMessage(context))) {
            tvMessage.setText(mConsentPage.getMessage(context));
        }
        if (mConsentPage.getBtnPositive() > 0) {
            btnPositive.setText(mConsentPage.getBtnPositive());
        }
        if (mConsentPage.getBtnNegative() > 0) {
            btnNegative.setText(mConsentPage.getBtnNegative());
        }
        if (mConsentPage.getSwitch() > 0) {
            switchPersAd.setText(mConsentPage.getSwitch());
            switchPersAd.setChecked(mConsentPage.isSwitchChecked());
        }
        if (mConsentPage.getNotes() > 0) {
            tvNotes.setText(mConsentPage.getNotes());
        }

        int padding = getResources().getDimensionPixelSize(R.dimen.eb_consent_btn_padding);
        // setConstraints sets this flag for the CONSENT_PAGE_ADS_OPTIONS page, switching to the
        // vertical-button padding.
        if (mConsentPage.isVerticalControls()) {
            padding = getResources().getDimensionPixelSize(R.dimen.eb_consent_btn_vert_padding);
        }
        // The positive button gets half the padding on its right; with padding 24 px the right
        // side is 12 px.
        btnPositive.setPadding(padding, padding, (int) (padding / 2f), padding);
        btnNegative.setPadding(padding, padding, padding, padding);
        btnOptions.setPadding(padding, padding, padding, padding);
        // Remeasuring happens after the texts are set so the heights reflect the new content;
        // spans are rewritten last because setText above replaces them.
        remeasure();
        addCustomActionSpan(tvMessage);
        addCustomActionSpan(tvNotes);
    }

    /**
     * If content scroll is not necessary (or on tablets) - shrink the scroll container to its content height
     */
    private void remeasure() {
        // Width available to the scroll content: screen minus both margins minus both paddings;
        // 1080 px with margin 0.05 and padding 32 px gives 1080 - (108 + 64) = 908.
        int width = screenWidth - (int) ((screenWidth * margin * 2) + (contentPadding * 2));

        // The content is measured at most the screen width minus both margins (972 px in that
        // example) and at most the screen height.
        content.measure(
                View.MeasureSpec.makeMeasureSpec(screenWidth - (int) (margin * 2 * screenWidth), View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(screenHeight, View.MeasureSpec.AT_MOST)
        );
        scrollContent.measure(
                View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(screenHeight, View.MeasureSpec.AT_MOST)
        );

        float threshold = mConsentPage.isVerticalControls() ? scrollVBThreshold : scrollThreshold;
        // When the scroll content fits within threshold times the content height, the scroll view
        // is fixed to that height so the dialog shrinks; with threshold 0.6 and content 1000 px,
        // anything up to 600 px shrinks. Otherwise the layout height stays as defined.
        if (scrollContent.getMeasuredHeight() <= content.getMeasuredHeight() * threshold || isTablet) {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) scroll.getLayoutParams();
            params.height = scrollContent.getMeasuredHeight();
            scroll.setLayoutParams(params);
        }
    }

    /**
     * Resets to the top, then posts the indicator update so it runs after the pending layout pass,
     * when canScrollVertically reflects the new sizes.
     */
    private void postScrollIndicator() {
        scroll.scrollTo(0, 0);
        scroll.post(() -> mScrollListener.onScrollChange(scroll, 0, 0, 0, 0));
    }

    private boolean isViewsNonNull() {
        return nonNull(root, content, tvMessage, tvTitle, tvNotes, ivBg, btnNegative, btnOptions, btnPositive, switchPersAd);
    }

    /**
     * Returns false at the first null; an empty argument list yields true.
     */
    private boolean nonNull(Object... objects) {
        for (Object obj : objects) {
            if (obj == null) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Completing the subject ends every subscription; later onNext calls are not delivered.
        super.onDismiss(dialog);
        mActionSubject.onComplete();
    }

    private void setBackground() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // The background drawable is looked up by name in the host app's package at runtime; an id
        // of 0 means none exists, so the root gets a plain white background.
        int bgRes = getResources().getIdentifier("gdpr_bg", "drawable", activity.getPackageName());
        if (bgRes > 0) {
            ivBg.setImageResource(bgRes);
        } else {
            root.setBackgroundColor(Color.WHITE);
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks arriving before a page is set emit nothing.
        if (mConsentPage == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.btnPositive) {
            mActionSubject.onNext(new PageAction(mConsentPage, PageActionEvent.POSITIVE));
        } else if (id == R.id.btnNegative) {
            PageAction action = new PageAction(mConsentPage, PageActionEvent.NEGATIVE);
            // Only the ads preferences page attaches "opt_out", "1" when the switch is checked and
            // "0" otherwise.
            if (mConsentPage.getId().equals("CONSENT_PAGE_ADS_PREFERENCES")) {
                action.putData("opt_out", mConsentPage.isSwitchChecked() ? "1" : "0");
            }
            mActionSubject.onNext(action);
        } else if (id == R.id.btnOptions) {
            mActionSubject.onNext(new PageAction(mConsentPage, PageActionEvent.OPTIONS));
        }
    }

    /**
     * Replace {@link URLSpan} on custom.
     */
    @SuppressWarnings("WeakerAccess")
    private void addCustomActionSpan(@NonNull TextView textView) {
        // Copies the current text into a new spannable so its URLSpans can be swapped while
        // keeping their ranges.
        final Spannable spannable = new SpannableString(textView.getText());
        for (URLSpan span : spannable.getSpans(0, spannable.length(), URLSpan.class)) {
            int start = spannable.getSpanStart(span);
            int end = spannable.getSpanEnd(span);
            spannable.removeSpan(span);
            URLSpanNoUnderline noUnderlineSpan;
            // A link with an empty URL acts as an in-text options button and emits OPTIONS, the
            // same event as btnOptions.
            if (TextUtils.isEmpty(span.getURL())) {
                noUnderlineSpan = new URLSpanNoUnderline("", view -> openOptions());
            } else {
                // For real URLs the handler reads the link from the clicked view's tag rather than
                // from the span, and does nothing when the tag is empty.
                noUnderlineSpan = new URLSpanNoUnderline(span.getURL(), view -> {
                    String tag = (String) view.getTag();
                    if (TextExtKt.nonEmpty(tag)) {
                        openLink(tag);
                    }
                });
            }
            // The replacement covers the same start and end as the removed span.
            spannable.setSpan(noUnderlineSpan, start, end, 0);
        }
        textView.setText(spannable);
    }

    private void openOptions() {
        if (mConsentPage == null) {
            return;
        }
        mActionSubject.onNext(new PageAction(mConsentPage, PageActionEvent.OPTIONS));
    }

    private void openLink(@NonNull String url) {
        // Dismissing with state loss allowed keeps a single link dialog open even after this
        // fragment's state is saved.
        if (mWebViewDialog != null && mWebViewDialog.isAdded()) {
            mWebViewDialog.dismissAllowingStateLoss();
        }
        if (mConsentPage != null) {
            // The LINK_CLICK action carries the URL under "link" and is emitted before the web
            // dialog opens.
            mActionSubject.onNext(new PageAction(mConsentPage, PageActionEvent.LINK_CLICK).putData("link", url));
        }
        // The link dialog is added to the same fragment manager as this dialog; when none exists,
        // no dialog is opened.
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            mWebViewDialog = WebViewDialog.showUrl(fm, url);
        }
    }

    /**
     * Builds a scene set and a scroll-content set for five known page ids and stores both on the
     * page; any other id leaves the page's existing sets unchanged.
     */
    private void setConstraints(@NonNull Context ctx, @NonNull ConsentPage consentPage) {
        ConstraintSet set = new ConstraintSet();
        ConstraintSet setContent = new ConstraintSet();

        switch (consentPage.getId()) {
            case "CONSENT_PAGE_EASY": {
                set.clone(ctx, R.layout.eb_consent_base_scene);
                set.setVisibility(R.id.btnNegative, View.INVISIBLE);
                set.setVisibility(R.id.tvTitle, View.VISIBLE);

                setContent.clone(ctx, R.layout.eb_consent_scroll_content);
                setContent.setVisibility(R.id.tvNotes, View.GONE);
                setContent.setVisibility(R.id.switchPersAd, View.GONE);

                consentPage.setConstraintSet(set);
                consentPage.setConstraintSetScroll(setContent);
                break;
            }
            case "CONSENT_PAGE_EASY_OPTIONS": {
                set.clone(ctx, R.layout.eb_consent_base_scene);
                set.setVisibility(R.id.btnNegative, View.INVISIBLE);
                set.setVisibility(R.id.tvTitle, View.GONE);

                setContent.clone(ctx, R.layout.eb_consent_scroll_content);
                setContent.setVisibility(R.id.tvNotes, View.GONE);
                setContent.setVisibility(R.id.switchPersAd, View.GONE);

                consentPage.setConstraintSet(set);
                consentPage.setConstraintSetScroll(setContent);
                break;
            }
            case "CONSENT_PAGE_ADS": {
                set.clone(ctx, R.layout.eb_consent_base_scene);
                set.setVisibility(R.id.btnNegative, View.INVISIBLE);
                set.setVisibility(R.id.tvTitle, View.VISIBLE);

                setContent.clone(ctx, R.layout.eb_consent_scroll_content);
                setContent.setVisibility(R.id.tvNotes, View.GONE);
                setContent.setVisibility(R.id.switchPersAd, View.GONE);

                consentPage.setConstraintSet(set);
                consentPage.setConstraintSetScroll(setContent);
                break;
            }
            case "CONSENT_PAGE_ADS_OPTIONS": {
                // Uses the vertical-button scene and marks the page for vertical controls, which
                // changes both the button padding and the threshold remeasure uses.
                set.clone(ctx, R.layout.eb_consent_vert_btn_scene);
                set.setVisibility(R.id.btnNegative, View.VISIBLE);
                set.setVisibility(R.id.btnOptions, View.VISIBLE);
                set.setVisibility(R.id.tvTitle, View.VISIBLE);

                setContent.clone(ctx, R.layout.eb_consent_scroll_content);
                setContent.setVisibility(R.id.tvNotes, View.GONE);
                setContent.setVisibility(R.id.switchPersAd, View.GONE);

                consentPage.setConstraintSetScroll(setContent);
                consentPage.setConstraintSet(set);
                consentPage.setVerticalControls(true);
                break;
            }
            case "CONSENT_PAGE_ADS_PREFERENCES": {
                // Only page that shows the switch and the notes; its negative click also reports
                // the switch state.
                set.clone(ctx, R.layout.eb_consent_switch_scene);
                set.setVisibility(R.id.btnOptions, View.GONE);
                set.setVisibility(R.id.btnNegative, View.VISIBLE);
                set.setVisibility(R.id.tvTitle, View.VISIBLE);

                setContent.clone(ctx, R.layout.eb_consent_scroll_content);
                setContent.setVisibility(R.id.switchPersAd, View.VISIBLE);
                setContent.setVisibility(R.id.tvNotes, View.VISIBLE);

                consentPage.setConstraintSet(set);
                consentPage.setConstraintSetScroll(setContent);
                break;
            }
        }
    }
}
