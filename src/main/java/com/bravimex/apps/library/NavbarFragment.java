/*
 * Builds and drives a navigation drawer panel. initNavbar wires the account helper, login button,
 * social icons and theme colours onto the already-inflated view, then gooseUpBottomCommands
 * regenerates the whole item list from the primary items, the supplemental items and a tail of
 * built-in entries, and attaches it to the ListView. Every setter that changes one of those inputs
 * triggers the same rebuild, so the list is replaced rather than edited in place. Taps on built-in
 * tags are handled here, and all others go to the listener from setNavItemSelected. Login changes
 * arrive through apeAppsLoginListener, which updates the button and forwards them.
 */
package com.bravimex.apps.library;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class NavbarFragment extends Fragment {
    private ArrayList<NavbarItem> topCommands;
    private ArrayList<NavbarItem> supplementalCommands;
    /**
     * Holds the full list as shown and is replaced on every rebuild. Click positions index
     * straight into it, so it must be the same list the adapter was built from.
     */
    private ArrayList<NavbarItem> bottomCommands;
    /**
     * Both default to true, so the premium, license and ad entries appear until a setter turns
     * them off.
     */
    private boolean premiumVisibility = true;
    private boolean sponsorVisibility = true;
    private String appDescription = null;
    private boolean isTvDevice = false;
    /**
     * These two flags are only read when the adapter is created in gooseUpBottomCommands, so
     * changing them takes effect at the next rebuild.
     */
    private boolean forceDarkForeground = false;
    private boolean forceLightForeground = false;
    /**
     * When this is null, the premium entry and the synthesized premium item use the label "Remove
     * Advertising".
     */
    private String premiumCustomText = null;
    private String categoryText = null;
    private String categoryIcon = null;
    private boolean hideCategoryList = false;
    private LinearLayout llSocialArea;
    private LinearLayout llApeAppsLoginButtonHolder;
    private TextView apeAppsLoginText;
    private ImageView apeAppsLoginIcon;
    private boolean darkMode = false;
    /**
     * Set once a feature image has been supplied. It gates both showNavbarFeatureImage and the
     * height rule, which otherwise always hides the image.
     */
    private boolean navbarFeatureSet = false;

    private ApeAppsAccountHelper aaah;
    public interface onItemSelectedListener
    {
        void onItemSelected(NavbarItem item);
    }
    private onItemSelectedListener navItemSelected;
    private ApeAppsPromotion aap;

    public NavbarFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.navbar, container, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    }

    /**
     * Must run after onCreateView, because it reads getView() throughout and getView() is null
     * before the view exists. aap must be non-null, since its getters feed the account helper and
     * the description.
     */
    public void initNavbar(boolean isTvDevice, String appDescription, final ApeAppsPromotion aap, boolean hideCategoryList, boolean darkMode)
    {
        this.isTvDevice = isTvDevice;
        this.hideCategoryList = hideCategoryList;
        this.darkMode = darkMode;

        this.aap = aap;
        // The helper is created before the first rebuild so that the aaah != null check there
        // already adds the About entry.
        aaah = new ApeAppsAccountHelper(getActivity(), this.aap.getAppName(), this.aap.getApeMarketId(), this.aap.getApeAppsApiKey(), this.isTvDevice, this.darkMode);
        aaah.setOnLoginStatusListener(apeAppsLoginListener);
        aaah.setOnPremiumRequestedListener(onPremiumRequested);

        this.appDescription = this.aap.getAppName() + " v" + this.aap.getAppVersion() + " for Android.";

        // Any supplemental items added before this call are discarded here, and the primary list
        // starts empty.
        resetSupplementalCommands();
        topCommands = new ArrayList<>();

        gooseUpBottomCommands();

        // On TV the root view's elevation is set to zero. Any exception is printed and the setup
        // continues.
        if (this.isTvDevice)
        {
            try {
                getView().setElevation(0);
            } catch (Exception ex) { ex.printStackTrace(); }
        }

        this.llSocialArea = getView().findViewById(R.id.navbar_social_area);
        this.llApeAppsLoginButtonHolder = getView().findViewById(R.id.llApeAppsLoginButtonHolder);
        this.apeAppsLoginText = getView().findViewById(R.id.tvApeAppsLoginText);
        this.apeAppsLoginIcon = getView().findViewById(R.id.ivApeAppsLoginIcon);

        TextView tvFindUsNavbar = getView().findViewById(R.id.tvFindUsNavbar);

        // The "find us" label is shown only when the platform string equals "2", and is hidden
        // otherwise.
        if (!aap.getPlatform().contentEquals("2"))
            tvFindUsNavbar.setVisibility(View.GONE);

        // Black text is used only on a non-TV device in light mode. TV or dark mode gets white.
        if (!isTvDevice && !darkMode)
            tvFindUsNavbar.setTextColor(Color.BLACK);
        else
            tvFindUsNavbar.setTextColor(Color.WHITE);

        // Each social icon opens a fixed web page through an ACTION_VIEW intent. The intent is
        // started from this fragment, so the fragment must be attached when the tap happens.
        final ImageView ivFacebook = getView().findViewById(R.id.navbar_social_area_facebook);
        ivFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.example/samplestudio"));
                startActivity(intent);
            }
        });
        final ImageView ivTwitter = getView().findViewById(R.id.navbar_social_area_twitter);
        ivTwitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.example/samplestudio"));
                startActivity(intent);
            }
        });
        final ImageView ivYoutube = getView().findViewById(R.id.navbar_social_area_youtube);
        ivYoutube.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.example/user/samplestudio"));
                startActivity(intent);
            }
        });
        final ImageView ivHangar = getView().findViewById(R.id.navbar_social_area_hangar);
        ivHangar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.example/channel/samplechannel"));
                startActivity(intent);
            }
        });

        // On TV the whole social row is hidden, so the four click handlers above are never
        // reachable there.
        if (this.isTvDevice)
            llSocialArea.setVisibility(View.GONE);

        if (this.darkMode)
        {
            apeAppsLoginText.setTextColor(Color.WHITE);

            // TV navigation moves by focus instead of touch, so a focus listener paints a
            // translucent highlight on the login button. It uses white over a dark theme and black
            // over a light one, and clears the highlight when focus leaves.
            if (this.isTvDevice)
            {
                llApeAppsLoginButtonHolder.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        if (hasFocus)
                            llApeAppsLoginButtonHolder.setBackgroundColor(Color.argb(40, 255, 255, 255));
                        else
                            llApeAppsLoginButtonHolder.setBackgroundColor(Color.TRANSPARENT);
                    }
                });
            }
        }
        else
        {
            apeAppsLoginText.setTextColor(Color.BLACK);
            if (this.isTvDevice)
            {
                llApeAppsLoginButtonHolder.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        if (hasFocus)
                            llApeAppsLoginButtonHolder.setBackgroundColor(Color.argb(60, 0, 0, 0));
                        else
                            llApeAppsLoginButtonHolder.setBackgroundColor(Color.TRANSPARENT);
                    }
                });
            }
        }

        // An API key equal to "0" hides the login button entirely. Otherwise a tap opens the
        // account options when logged in, or the login dialog when not.
        if (aap.getApeAppsApiKey().contentEquals("0"))
            llApeAppsLoginButtonHolder.setVisibility(View.GONE);
        else
        {
            llApeAppsLoginButtonHolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (aaah.getIsAccountLoggedIn())
                        aaah.showAccountOptionsDialog(darkMode, isTvDevice);
                    else
                        aaah.presentLoginDialog();
                }
            });
        }

        // Applies the screen-height rule once at setup. Because no feature image has been set yet,
        // this hides the image slot.
        orientationDidChange();
    }

    /**
     * When logged in, the button shows the profile picture and username. When logged out, it shows
     * "Sign in" and the default icon. In both cases the status is then forwarded to the public
     * listener if one is set.
     */
    private ApeAppsAccountHelper.onLoginStatusChange apeAppsLoginListener = new ApeAppsAccountHelper.onLoginStatusChange() {
        @Override
        public void onLoginStatusChanged(boolean isLoggedIn) {
            if (isLoggedIn)
            {
                aaah.addProfilePicToImageview(apeAppsLoginIcon, true);
                apeAppsLoginText.setText(aaah.getAccountUsername());
            }
            else {
                apeAppsLoginText.setText("Sign in");
                apeAppsLoginIcon.setImageResource(R.drawable.pelvivia_128);
            }

            if (apeAppsPublicLoginListener != null)
                apeAppsPublicLoginListener.onApeAppsLoginStatusChanged(isLoggedIn);
        }
    };

    public void hideSocialButtons()
    {
        llSocialArea.setVisibility(View.GONE);
    }

    public void setAppDescription(String text)
    {
        this.appDescription = text;
    }

    public ApeAppsAccountHelper getApeAppsAccountHelper()
    {
        return this.aaah;
    }

    /**
     * This only replaces the list and does not rebuild, so the displayed list keeps the old items
     * until the next rebuild.
     */
    public void resetSupplementalCommands()
    {
        supplementalCommands = new ArrayList<NavbarItem>();
    }

    /**
     * The null guard lets this run before initNavbar. Each add rebuilds the list, so the new item
     * appears right away if the view exists.
     */
    public void addSupplementalCommand(NavbarItem item)
    {
        if (supplementalCommands == null)
            resetSupplementalCommands();

        supplementalCommands.add(item);
        gooseUpBottomCommands();
    }

    /**
     * Output order is: primary items, supplemental items, Share (non-TV only), Watch an Ad (when
     * sponsorVisibility is set), Send Feedback, About (once the helper exists), the category entry
     * (unless hidden), then either premium plus license, or the donation entry. Example: on a
     * phone with 2 primary items, no supplemental items and default flags, the list is the 2
     * primary items, then Share marked as a divider, Watch an Ad, Send Feedback, About, Latest
     * Updates, Remove Advertising and License Key Activation.
     */
    private void gooseUpBottomCommands()
    {
        bottomCommands = new ArrayList<>();

        // These null guards let setters that rebuild run before initNavbar has created the lists.
        if (topCommands == null)
            topCommands = new ArrayList<NavbarItem>();
        if (supplementalCommands == null)
            supplementalCommands = new ArrayList<NavbarItem>();

        for(NavbarItem ni : topCommands)
            bottomCommands.add(ni);

        // Only the first supplemental item is marked as a divider, and only when primary items
        // precede it. The flag is set again on each rebuild, so clearing the primary items drops it.
        boolean isFirst = true;
        for(NavbarItem ni : supplementalCommands)
        {
            if (isFirst)
                ni.setIsDivider(topCommands.size() > 0);

            bottomCommands.add(ni);
            isFirst = false;
        }

        if (!isTvDevice)
        {
            // When there are primary items but no supplemental ones, the Share item marks the
            // boundary instead.
            NavbarItem niShare = new NavbarItem("Share App", "share", null, "shareapp");

            if (topCommands.size() > 0 && supplementalCommands.size() == 0)
                niShare.setIsDivider(true);

            bottomCommands.add(niShare);
        }

        if (sponsorVisibility)
            bottomCommands.add(new NavbarItem("Watch an Ad", "sponsor", null, "sponsor"));

        bottomCommands.add(new NavbarItem("Send Feedback", "feedback", null, "feedback"));

        if (aaah != null)
            bottomCommands.add(new NavbarItem("About " + aap.getAppName(), "info", null, "aboutapp"));

        if (!hideCategoryList)
        {
            // A custom label needs a trimmed length of at least 4, and so does a custom icon name.
            // A label without a usable icon falls back to a drawable resource. With no label, the
            // entry reads "Latest Updates". Every variant carries the "categoriesmenu" tag, which
            // the click handler intercepts.
            if (categoryText != null && categoryText.trim().length() >= 4)
            {
                if (categoryIcon != null && categoryIcon.trim().length() >= 4)
                    bottomCommands.add(new NavbarItem(categoryText, categoryIcon, null, "categoriesmenu"));
                else
                    bottomCommands.add(new NavbarItem(categoryText, R.drawable.am, null, "categoriesmenu"));
            }
            else
                bottomCommands.add(new NavbarItem("Latest Updates", R.drawable.am, null, "categoriesmenu"));
        }

        // With premium visible, two entries are added. With it hidden, a donation entry is added
        // only on non-TV devices whose platform string is not "2", and the social row is hidden as
        // well.
        if (premiumVisibility) {
            String text = "Remove Advertising";
            if (premiumCustomText != null)
                text = premiumCustomText;

            bottomCommands.add(new NavbarItem(text, "premium", null, "premium"));
            bottomCommands.add(new NavbarItem("License Key Activation", "lock", null, "license"));
        }
        else {
            if (!isTvDevice && !aap.getPlatform().contentEquals("2"))
                bottomCommands.add(new NavbarItem("Make a Donation", "shop", null, "donation"));


            llSocialArea.setVisibility(View.GONE);
        }


        // The list is attached only while the view exists. Rebuilds before that only refresh
        // bottomCommands. Each attach creates a new adapter from the current darkMode and force
        // flags, and reattaches the click and focus listeners.
        if (getView() != null)
        {
            ((ListView) getView().findViewById(R.id.lv_items)).setAdapter(new NavbarAdapter(getContext(), bottomCommands, darkMode, forceDarkForeground, forceLightForeground));
            ((ListView) getView().findViewById(R.id.lv_items)).setOnItemClickListener(navItemClicked);
            ((ListView) getView().findViewById(R.id.lv_items)).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // The selector is swapped only on TV. A focused list gets a coloured selector
                    // so the highlighted row is visible, and an unfocused list gets a transparent
                    // one.
                    if (isTvDevice)
                    {
                        if (hasFocus)
                        {
                            ColorDrawable cd = new ColorDrawable();
                            cd.setColor(Color.parseColor("#99666666"));
                            ((ListView)v).setSelector(cd);
                        }
                        else
                            ((ListView) v).setSelector(android.R.color.transparent);
                    }
                }
            });
        }
    }

    /**
     * Text is kept only when its trimmed length is above 4. For example, "Games" (5 characters) is
     * stored, while "News" (4 characters) clears both the text and the icon. The icon follows the
     * same rule, and a null icon makes the rebuild use the fallback drawable.
     */
    public void setCategoryText(String text, String iconName)
    {
        if (text == null || text.trim().length() <= 4)
        {
            this.categoryText = null;
            this.categoryIcon = null;
        }
        else
        {
            this.categoryText = text.trim();

            if (iconName == null || iconName.trim().length() <= 4)
                this.categoryIcon = null;
            else
                this.categoryIcon = iconName.trim();
        }

        gooseUpBottomCommands();
    }

    /**
     * Loads the URL through the Universal Image Loader singleton, marks the image as set, and
     * re-applies the height rule, so on a short screen the image is hidden again right away.
     */
    public void setNavbarFeatureImage(String url)
    {
        getView().findViewById(R.id.iv_nav_feature).setVisibility(View.VISIBLE);
        ImageLoader.getInstance().displayImage(url, (ImageView) getView().findViewById(R.id.iv_nav_feature));
        this.navbarFeatureSet = true;
        orientationDidChange();
    }

    public void setNavbarFeatureImage(int resourceId)
    {
        getView().findViewById(R.id.iv_nav_feature).setVisibility(View.VISIBLE);
        ((ImageView) getView().findViewById(R.id.iv_nav_feature)).setImageResource(resourceId);
        this.navbarFeatureSet = true;
        orientationDidChange();
    }

    public void setApeAccountVisibility(boolean onOff)
    {
        if (onOff)
            llApeAppsLoginButtonHolder.setVisibility(View.VISIBLE);
        else
            llApeAppsLoginButtonHolder.setVisibility(View.GONE);
    }

    /**
     * Hiding does not clear navbarFeatureSet, so showNavbarFeatureImage can restore the image
     * later. Neither method checks the screen height.
     */
    public void hideNavbarFeatureImage()
    {
        getView().findViewById(R.id.iv_nav_feature).setVisibility(View.GONE);
    }

    public void showNavbarFeatureImage()
    {
        if (!this.navbarFeatureSet)
            return;

        getView().findViewById(R.id.iv_nav_feature).setVisibility(View.VISIBLE);
    }

    /**
     * Converts the display height to density-independent units by dividing pixels by density. For
     * example, 1920 px at density 3.0 gives 640, which shows the image, while 1080 px at density
     * 3.0 gives 360, which hides it.
     */
    public void orientationDidChange()
    {
        final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        final float screenHeight = displayMetrics.heightPixels / displayMetrics.density;
        setFeatureImageVisibilityForHeight(screenHeight);
    }

    private void setFeatureImageVisibilityForHeight(float height)
    {
        Log.d("NavbarFragment", "HEIGHT IS " + height);

        if (!this.navbarFeatureSet)
            getView().findViewById(R.id.iv_nav_feature).setVisibility(View.GONE);
        else
        {
            // The threshold is strict, so a height of exactly 420 hides the image.
            if (height > 420)
                getView().findViewById(R.id.iv_nav_feature).setVisibility(View.VISIBLE);
            else
                getView().findViewById(R.id.iv_nav_feature).setVisibility(View.GONE);
        }
    }

    public void setForceDarkForeground(boolean value)
    {
        this.forceDarkForeground = value;
    }

    public void setForceLightForeground(boolean value)
    {
        this.forceLightForeground = value;
    }

    public void setNavItemSelected(onItemSelectedListener listener)
    {
        this.navItemSelected = listener;
    }

    /**
     * The new item goes after the existing primary items and before any supplemental ones, and the
     * divider flags are recomputed by the rebuild.
     */
    public void addPrimaryCommand(NavbarItem item)
    {
        topCommands.add(item);
        gooseUpBottomCommands();
    }

    public void clearPrimaryCommands()
    {
        topCommands = new ArrayList<NavbarItem>();
        gooseUpBottomCommands();
    }

    public void setPremiumVisibility(boolean isVisible)
    {
        premiumVisibility = isVisible;
        gooseUpBottomCommands();
    }

    /**
     * An empty string restores the default "Remove Advertising" label.
     */
    public void setPremiumText(String text)
    {
        premiumCustomText = text.length() == 0 ? null : text;
        gooseUpBottomCommands();
    }

    public void setSponsorVisibility(boolean isVisible)
    {
        sponsorVisibility = isVisible;
        gooseUpBottomCommands();
    }

    /**
     * The tapped position is taken directly as an index into bottomCommands. If no listener is
     * set, nothing happens, including for the built-in About, feedback and category entries.
     */
    private AdapterView.OnItemClickListener navItemClicked = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (navItemSelected == null)
                return;

            NavbarItem ni = bottomCommands.get(position);
            // About is handled only while the helper exists, and it shows the helper's about menu
            // with the version and the description string built in initNavbar.
            if (aaah != null && ni.getTag().contentEquals("aboutapp"))
            {
                aaah.showAboutMenu(darkMode, isTvDevice, aap.getAppVersion(), appDescription, aap.getPlatform());
                return;
            }else if (ni.getTag().contentEquals("feedback"))
            {
                // The username is passed only when an account is logged in, otherwise null. The
                // info text is applied from the dialog-created callback rather than before show().
                String username = null;
                if (aaah != null && aaah.getIsAccountLoggedIn())
                    username = aaah.getAccountUsername();
                final FeedbackDialog fbd = FeedbackDialog.newInstance(aap.getApeMarketId(),aap.getPlatform(), username, darkMode);

                fbd.setOnDialogCreatedListener(new FeedbackDialog.onDialogCreatedListener() {
                    @Override
                    public void onDialogCreated() {

                        fbd.setFeedbackInfoText("I am always looking for ways to expand and improve " + aap.getAppName() + ".  Updates are made based on user suggestions, so please let me know what updates you want to see!");

                    }
                });

                fbd.show(getFragmentManager(), "feedbackdialog");
                return;
            }
            else if (ni.getTag().contentEquals("categoriesmenu"))
            {
                // The custom category text is passed only when it is set and at least 4 characters
                // after trimming; otherwise null is passed.
                if (categoryText == null || categoryText.trim().length() < 4)
                    new ApeCategoryHelper(getActivity(), null, aap.getPlatform(), aap.getApeMarketId(), true, darkMode);
                else
                    new ApeCategoryHelper(getActivity(), categoryText, aap.getPlatform(), aap.getApeMarketId(), true, darkMode);


                return;
            }

            // Any tag not handled above, including primary and supplemental items, Share, Watch an
            // Ad, premium, license and donation, goes to the listener.
            navItemSelected.onItemSelected(ni);
        }
    };

    /**
     * Optional listener for outside code. When it is null, login changes only update the button.
     */
    private onApeAppsLoginStatusChange apeAppsPublicLoginListener = null;
    public void setOnApeAppsLoginStatusListener(onApeAppsLoginStatusChange listener)
    {
        this.apeAppsPublicLoginListener = listener;
    }
    public interface onApeAppsLoginStatusChange
    {
        void onApeAppsLoginStatusChanged(boolean isLoggedIn);
    }

    /**
     * A premium request from the account helper is turned into an item with the same label and
     * "premium" tag as the list entry, so the listener treats it like a tap on that row. It is
     * ignored when no listener is set.
     */
    private ApeAppsAccountHelper.onPremiumRequestedListener onPremiumRequested = new ApeAppsAccountHelper.onPremiumRequestedListener() {
        @Override
        public void onPremiumRequested() {
            if (navItemSelected == null)
                return;

            String text = "Remove Advertising";
            if (premiumCustomText != null)
                text = premiumCustomText;

            NavbarItem ni = new NavbarItem(text, "premium", null, "premium");
            navItemSelected.onItemSelected(ni);
        }
    };
}
