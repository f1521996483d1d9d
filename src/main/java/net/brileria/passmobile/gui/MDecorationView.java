/*
 * Wraps a supplied main view in a vertical Android layout with a logo header, a banner image,
 * social buttons, two link buttons and a footer of address, telephone and company text, choosing
 * between a wide and a narrow arrangement. The constructor builds both header variants and both
 * footer variants once and adds every section in a fixed top-to-bottom order. autoLayout then only
 * switches visibility and sets widths, based on the tablet flag and on the available width
 * compared with the banner bitmap width. It runs from the constructor, from every size change and
 * whenever setTabletVersion flips the flag. Taps open URLs through openLink, which starts a VIEW
 * intent from the main activity held by AppManager, and long presses on the footer's telephone
 * pieces start a DIAL intent. Static helpers supply bordered drawables, state-list backgrounds,
 * configured input fields and margin params for other screens.
 */
package net.brileria.passmobile.gui;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.brileria.passmobile.AppManager;
import net.brileria.passmobile.global.GlobalUtils;
import net.brileria.passmobile.net.MGlobal;

/**
 * <p>
 * Vista che incornicia la vista principale con intestazione, banner, link ai social network e informazioni
 * aziendali, adattando la disposizione alla versione tablet o smartphone.
 * </p>
 */
public class MDecorationView extends LinearLayout
{
    /**
     * Layout kinds passed to the inner views and stored in _typeLayout. LAYOUT_MOBILE adds icons
     * to footer lines and uses the short button labels. LAYOUT_DESKTOP centres footer lines and
     * uses the long labels.
     */
    public static final int LAYOUT_MOBILE                                  = 2;
    public static final int LAYOUT_DESKTOP                                 = 1;

    public static final String LOG_TAG = "PM_MDecorationView";
    /**
     * Pixel spacing used throughout: margins between sections, the right padding autoLayout gives
     * each section, the inset of the line borders, and the depth of the shadow drawn by
     * getRectBorder.
     */
    public static final int MARGIN = 5;

    public static final String URL_TELEPHONE_PREFIX = "tel:";
    /**
     * Spaces are removed, so the URI is tel: followed by digits only. In the next constant the
     * leading space inside the quoted number is removed as well.
     */
    public static final String URL_TELEPHONE_NUMBER = URL_TELEPHONE_PREFIX + "0123 456789".replace(" ", "");
    public static final String URL_GREEN_NUMBER = URL_TELEPHONE_PREFIX + " 800 000000".replace(" ", "");
    public static final String URL_BRILERIA_HTTP = "http://www.vendor.example";
    public static final String URL_BRILERIA_HTTPS = "https://www.vendor.example";

    /**
     * These URL fields are not final, unlike their neighbours. The SocialNetworkView listeners
     * read them when clicked, so a new value assigned elsewhere is used on the next tap.
     */
    public static String URL_BRILERIA_FACEBOOK = "https://www.facebook.com/ExampleVendor";
    public static String URL_BRILERIA_TWITTER = "https://twitter.com/ExampleVendor";
    public static String URL_BRILERIA_LINKEDIN = "http://www.linkedin.com/company/example-vendor?trk=NUS-body-company-name";
    public static final String URL_BRILERIA_TWITTER_PASSGO = "https://twitter.com/intent/follow?source=followbutton&variant=1.0&screen_name=ExampleVendor";
    public static final String URL_BRILERIA_LINKEDIN_PASSGO = "http://www.linkedin.com/company/000000?trk=NUS-body-company-name";

    public static final String URL_EDUPASS = "https://www.schoolportal.example";
    public static String URL_BRILERIA_EDUPASS = "https://www.schoolportal.example";

    public static String URL_BRILERIA_YOUTUBE = "http://www.youtube.com/user/examplevendorvideo?sub_confirmation=1";
    public static final String URL_BRILERIA_YOUTUBE_PASSGO = "http://www.youtube.com/user/examplevendorvideo?sub_confirmation=1";

    public static final String TEXT_BRILERIA = "VENDOR.EXAMPLE";
    public static final String TEXT_EDUPASS = "SCHOOLPORTAL.EXAMPLE";
    public static final String TEXT_BRILERIA_LONG = "VENDOR.example";
    public static final String TEXT_EDUPASS_LONG = "schoolPORTAL.example";
    public static final String INFO_SEPARATOR = " - ";
    /**
     * Only INFO_TELEPHONE is passed to getLineView as a link, so only it goes through
     * Html.fromHtml. INFO_LOCATION and INFO_ENTERPRISE are set as plain text, so any tags or
     * entities in them would show literally.
     */
    public static final String INFO_LOCATION_AND_TELEPHONE_AND_ENTERPRISE = "© 2016 Example Vendor s.p.a. - Centro Direzionale - Via Esempio 1, 00000 Città Esempio - Tel. <b>0123 456789</b>&nbsp;-&nbsp;Numero Verde <b>800 000000</b> - Codice Operatore Economico XX00000 - Iscrizione Registro Società n° 0000 del 1 gennaio 2000 - Capitale Sociale € 0 i.v.";
    public static final String INFO_LOCATION_AND_TELEPHONE = "© 2016 Example Vendor s.p.a. - Centro Direzionale - Via Esempio 1, 00000 Città Esempio - Tel. <b>0123 456789</b>&nbsp;-&nbsp;Numero Verde <b>800 000000</b>";
    public static final String INFO_ENTERPRISE = "Codice Operatore Economico XX00000 - Iscrizione Registro Società n° 0000 del 1 gennaio 2000 - Capitale Sociale € 0 i.v.";
    public static final String INFO_LOCATION = "© 2016 Example Vendor s.p.a. - Centro Direzionale - Via Esempio 1, 00000 Città Esempio";
    public static final String INFO_TELEPHONE = "Tel. <b>0123 456789</b>&nbsp;-&nbsp;Numero Verde <b>800 000000</b>";

    /**
     * Asset names, each passed together with ICON_PATH to GlobalUtils.getBitmap.
     */
    public static final String ICON_LOGO = "logopassepartout.png";
    public static final String ICON_BANNER = "banner.png";
    public static final String ICON_ENTERPRISE = "ico-info.png";
    public static final String ICON_LOCATION = "ico-contatti-piede-2.png";
    public static final String ICON_TELEPHONE = "ico-phone-piede-2.png";
    public static final String ICON_ARROW = "freccia-piccola.png";
    public static final String ICON_FACEBOOK = "facebook.png";
    public static final String ICON_TWITTER = "twitter.png";
    public static final String ICON_LINKEDIN = "linkedin.png";
    public static final String ICON_YOUTUBE = "youtube.png";
    public static final String ICON_EDUPASS = "edupass.png";
    public static final String ICON_PATH = "login";
    
    public static final int USER_CHOICE_BRILERIA = 1;
    public static final int USER_CHOICE_PRIVATE = 2;
    public static final int USER_CHOICE_ALIAS_NO = 3;
    public static final int USER_CHOICE_ALIAS_SI = 4;

    /**
     * -1 is the ARGB int 0xFFFFFFFF, opaque white. It fills the inside of the main view's frame
     * and both ends of the background gradient.
     */
    public static final int MAIN_BACKGROUND_COLOR = -1;
    public static final int GRADIENT_START_COLOR = -1;
    /**
     * Also the reference grey from which getRectBorder derives its shadow shades.
     */
    public static final int GRADIENT_CENTER_COLOR = Color.rgb(233, 233, 233);
    public static final int GRADIENT_STOP_COLOR = -1;
    public static final int EDUPASS_BACKGROUND_COLOR = Color.rgb(237, 237, 237);
    public static final int FACEBOOK_BACKGROUND_COLOR = Color.rgb(59, 89, 152);
    public static final int TWITTER_BACKGROUND_COLOR = Color.rgb(44, 168, 210);
    public static final int LINKEDIN_BACKGROUND_COLOR = Color.rgb(68, 152, 200);
    public static final int YOUTUBE_BACKGROUND_COLOR = Color.rgb(200, 24, 37);
    public static final int BUTTON_BACKGROUND_COLOR = Color.rgb(87, 86, 86);
    public static final int BUTTON_PRESSED_BACKGROUND_COLOR = Color.rgb(121, 155, 210);
    public static final int BUTTON_FOREGROUND_COLOR = Color.rgb(255, 255, 255);
    public static final int INPUT_BACKGROUND_COLOR = Color.rgb(255, 255, 255);
    public static final int INPUT_DISABLED_BACKGROUND_COLOR = Color.rgb(231, 231, 231);
    public static final int INPUT_BLUR_BORDER_COLOR = Color.rgb(169, 169, 169);
    public static final int INPUT_FOCUS_BORDER_COLOR = Color.rgb(121, 155, 210);
    public static final int RECT_COLOR = Color.rgb(209, 209, 217);
    public static final int LINE_COLOR = Color.rgb(87, 86, 86);
    public static final int LABEL_COLOR = Color.rgb(20, 20, 20);
    public static final int CHECKBOX_TEXT_COLOR = Color.rgb(20, 20, 20);
    public static final int INFO_TEXT_COLOR = Color.rgb(100, 101, 103);

    /**
     * Values compared in the constructor to choose the starting tablet flag.
     */
    public static final String INI_CONFIGLAYOUT_KEY = "ConfigLayout";
    public static final String INI_CONFIGLAYOUT_TABLET = "1";
    public static final String INI_CONFIGLAYOUT_SMARTPHONE = "2";

    /**
     * Implemented by the two sections that can draw a separator line. autoLayout switches that
     * line on or off, and getBorder reports the drawable currently in use.
     */
    private interface MDecorationViewBorder
    {
        public Drawable getBorder();

        public void setBorderVisibility(boolean isEnabled);
    }

    /**
     * Footer of three stacked lines: address, telephone and company data. Its telephone TextViews
     * are collected in links so the outer view can attach the long-press dial handler.
     */
    public class PassInfoView extends LinearLayout implements MDecorationViewBorder
    {
        /**
         * Filled only while the constructor runs, through getLineView with isLink true. Each entry
         * is a TextView whose tag holds a tel: URI string.
         */
        private ArrayList links = new ArrayList();

        public PassInfoView(Context context, int typeLayout)
        {
            super(context);

            setOrientation(LinearLayout.VERTICAL);

            // Narrow footer: each line starts with an icon. Only the address line gets a top
            // margin, so it stays WRAP_CONTENT wide.
            if(typeLayout == LAYOUT_MOBILE)
            {
                View location = getLineView(context, ICON_LOCATION, INFO_LOCATION, typeLayout);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.topMargin = MARGIN;
                params.bottomMargin = MARGIN;
                location.setLayoutParams(params);

                // The telephone line is the only one built as a link, so it is split into two
                // tappable pieces.
                View telephone = getLineView(context, ICON_TELEPHONE, INFO_TELEPHONE, typeLayout, true);
                LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params1.bottomMargin = MARGIN;
                telephone.setLayoutParams(params1);

                View enterprise = getLineView(context, ICON_ENTERPRISE, INFO_ENTERPRISE, typeLayout);
                LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params2.bottomMargin = MARGIN;
                enterprise.setLayoutParams(params2);

                addView(location);
                addView(telephone);
                addView(enterprise);
            }
            else
            {
                View location;
                if(typeLayout == LAYOUT_MOBILE)
                    location = getLineView(context, null, INFO_LOCATION, typeLayout);
                else
                    location = getLineView(context, null, INFO_LOCATION, typeLayout);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // WRAP_CONTENT together with CENTER gravity centres each line horizontally in this
                // vertical container instead of stretching it across the full width. The same
                // pattern is repeated for the other two lines.
                if(typeLayout == LAYOUT_DESKTOP)
                {
                    params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                    params.gravity = Gravity.CENTER;
                }
                params.topMargin = MARGIN;
                params.bottomMargin = MARGIN;
                location.setLayoutParams(params);

                View telephone = getLineView(context, null, INFO_TELEPHONE, typeLayout, true);
                LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                if(typeLayout == LAYOUT_DESKTOP)
                {
                    params1.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                    params1.gravity = Gravity.CENTER;
                }
                params1.bottomMargin = MARGIN;
                telephone.setLayoutParams(params1);

                View enterprise = getLineView(context, null, INFO_ENTERPRISE, typeLayout);
                LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                if(typeLayout == LAYOUT_DESKTOP)
                {
                    params2.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                    params2.gravity = Gravity.CENTER;
                }
                params2.bottomMargin = MARGIN;
                enterprise.setLayoutParams(params2);

                addView(location);
                addView(telephone);
                addView(enterprise);
            }
        }

        /**
         * Shows a top separator line, or no background at all. This is what getBorder later
         * returns.
         */
        @Override
        public void setBorderVisibility(boolean isEnabled)
        {
            if(isEnabled)
            {
                setBackgroundDrawable(getLineTopBorder(LINE_COLOR));
            }
            else
            {
                setBackgroundDrawable(null);
            }
        }

        @Override
        public Drawable getBorder()
        {
            return getBackground();
        }

        /**
         * Limits the icon to 32 by 32 pixels. setMaxWidth and setMaxHeight only take effect while
         * adjustViewBounds is true, and the padding is cleared so the limit applies to the image
         * itself.
         */
        private void setImageButtonSize(ImageButton imageButton)
        {
            imageButton.setAdjustViewBounds(true);
            int m = 32;

            imageButton.setMaxWidth(m);
            imageButton.setMaxHeight(m);
            imageButton.setPadding(0,0,0,0);
        }

        /**
         * Keeps only the characters for which Character.isDigit is true, in their original order.
         * For example "Tel. <b>0123 456789</b>&nbsp;" gives "0123456789". A string with no digits
         * gives an empty string.
         */
        private String convertToNumericString(String s)
        {
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < s.length(); i++)
            {
              char ch = s.charAt(i);
              boolean isDigit = Character.isDigit(ch);
              if (isDigit)
                  buffer.append(ch);
            }
            return buffer.toString();
        }

        private View getLineView(Context context, String iconFileName, String text, int typeLayout)
        {
            return getLineView(context, iconFileName, text, typeLayout, false);
        }

        /**
         * Builds one horizontal row: an optional icon, then one TextView, or two for a link line
         * that contains a dash. Text is capped in size and coloured INFO_TEXT_COLOR. Link pieces
         * are also recorded in links and tagged with their dial URI.
         */
        private View getLineView(Context context, String iconFileName, String text, int typeLayout, boolean isLink)
        {
            LinearLayout line = new LinearLayout(context);
            line.setOrientation(LinearLayout.HORIZONTAL);

            // Only the mobile layout shows an icon. The desktop caller passes null for
            // iconFileName, which never reaches getBitmap because this branch is skipped.
            if(typeLayout == LAYOUT_MOBILE)
            {
                ImageButton button = new ImageButton(context);
                Bitmap bm = GlobalUtils.getBitmap(ICON_PATH, iconFileName);
                button.setBackgroundColor(Color.TRANSPARENT);
                button.setImageBitmap(bm);
                setImageButtonSize(button);

                button.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                line.addView(button);
            }

            ArrayList words = new ArrayList();
            if(isLink)
            {
                // Splits at the first "-" of the separator. For INFO_TELEPHONE the first part is
                // "Tel. <b>0123 456789</b>&nbsp;" and the second starts with "-&nbsp;Numero
                // Verde". Each part becomes its own tappable TextView. Text without "-" stays one
                // piece.
                int index = text.indexOf(INFO_SEPARATOR.trim());
                if(index != -1)
                {
                    String firstWord = text.substring(0, index);
                    String secondWord = text.substring(index, text.length());
                    words.add(firstWord);
                    words.add(secondWord);
                }
                else
                {
                    words.add(text);
                }
            }
            else
            {
                words.add(text);
            }

            for(int i = 0; i < words.size(); i++)
            {
                String word = (String)words.get(i);
                TextView t = new TextView(context);

                // Only link pieces are rendered as HTML and registered in links. Other text is
                // shown exactly as passed.
                if(!isLink)
                {
                    t.setText(word);
                }
                else
                {
                    links.add(t);

                    t.setText(Html.fromHtml(word));
                    if(isLink)
                    {
                        // The dial target is built from every digit in the piece, markup included.
                        // "Tel. <b>0123 456789</b>&nbsp;" gives "tel:0123456789". A piece with no
                        // digits gives plain "tel:".
                        String href = URL_TELEPHONE_PREFIX + convertToNumericString(word);
                        t.setTag(href);
                    }
                }

                t.setTextColor(INFO_TEXT_COLOR);
                // Shrinks text larger than 12 down to 12 and leaves smaller default sizes alone.
                if(t.getTextSize() > 12.0F)
                {
                    t.setTextSize(12.0F);
                }
                if(typeLayout == LAYOUT_DESKTOP)
                    t.setGravity(Gravity.CENTER);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // Only the first piece gets a left margin, so the second telephone piece sits
                // directly against the first.
                if(i == 0)
                    params.leftMargin = MARGIN;

                // Desktop rows centre their text. Mobile rows align the text vertically with the
                // icon.
                if(typeLayout == LAYOUT_DESKTOP)
                    params.gravity = Gravity.CENTER;
                else
                    params.gravity = Gravity.CENTER_VERTICAL;

                t.setLayoutParams(params);
                line.addView(t);
            }
            return line;
        }

        /**
         * Returns the list itself, not a copy. The outer constructor iterates it to attach the
         * dial long-press listener.
         */
        public ArrayList getLinks()
        {
            return links;
        }
    }

    /**
     * Two stacked full-width buttons that open URL_BRILERIA_HTTPS and URL_EDUPASS. The desktop
     * layout uses the long labels and the mobile layout the upper-case ones.
     */
    public class PassNetworkView extends LinearLayout
    {
        private View passNet = null;
        private View eduPass = null;

        public PassNetworkView(Context context, int typeLayout)
        {
            super(context);
            setOrientation(LinearLayout.VERTICAL);

            String text;
            if(typeLayout == LAYOUT_DESKTOP)
                text = TEXT_BRILERIA_LONG;
            else
                text = TEXT_BRILERIA;

            passNet = getLineView(context, ICON_ARROW, text, typeLayout, URL_BRILERIA_HTTPS);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            passNet.setLayoutParams(params);

            if(typeLayout == LAYOUT_DESKTOP)
                text = TEXT_EDUPASS_LONG;
            else
                text = TEXT_EDUPASS;

            eduPass = getLineView(context, ICON_ARROW, text, typeLayout, URL_EDUPASS);
            LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            eduPass.setLayoutParams(params1);
            
            eduPass.setBackgroundColor(Color.GREEN);

            // This still applies after setLayoutParams because params1 is the object the view
            // holds, and it is read when the parent lays out.
            params1.topMargin = MARGIN;

            addView(passNet);
            addView(eduPass);
        }

        /**
         * Builds a row holding one button that opens url when clicked. The button shows one line,
         * ellipsised at the end, on a solid dark background with white text.
         */
        private View getLineView(Context context, String iconFileName, String text, int typeLayout, final String url)
        {
            LinearLayout line = new LinearLayout(context);
            line.setOrientation(LinearLayout.HORIZONTAL);

            Button button = new Button(context);
            button.setText(text);

            // Saved so the later setPadding keeps the default left and right padding while zeroing
            // top and bottom.
            int leftPadding = button.getPaddingLeft();
            int rightPadding = button.getPaddingRight();

            button.setBackgroundColor(BUTTON_BACKGROUND_COLOR);
            button.setTextColor(BUTTON_FOREGROUND_COLOR);
            button.setPadding(leftPadding, 0, rightPadding, 0);
            button.setGravity(Gravity.LEFT);
            button.setSingleLine();
            button.setEllipsize(TextUtils.TruncateAt.END);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // Weight 1 lets the button take all the width the row has left.
            params.weight = 1;
            button.setLayoutParams(params);
            // In the desktop layout this replaces the LEFT gravity set above, centring the label.
            if(typeLayout == LAYOUT_DESKTOP)
                button.setGravity(Gravity.CENTER);

            line.addView(button);

            OnClickListener listener = null;
            ImageButton imageButton = null;

            // The listener captures url, which is why the parameter is declared final.
            listener = new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    openLink(url);
                }

            };

            button.setOnClickListener(listener);
            if(imageButton != null)
                imageButton.setOnClickListener(listener);

            return line;
        }
    }

    /**
     * Shows the banner bitmap in a transparent, unpadded ImageButton. The bitmap's pixel size
     * drives autoLayout's width breakpoint and the banner's aspect ratio.
     */
    public class BannerView extends LinearLayout
    {
        private ImageButton _banner = null;
        private Bitmap _bm;

        public BannerView(Context context)
        {
            super(context);

            _banner = new ImageButton(context);
            _bm = GlobalUtils.getBitmap(ICON_PATH, ICON_BANNER);
            _banner.setPadding(0,0,0,0);
            _banner.setImageBitmap(_bm);
            _banner.setBackgroundColor(Color.TRANSPARENT);
            _banner.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            _banner.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            addView(_banner);
        }

        /**
         * Width in pixels of the loaded banner bitmap. This requires GlobalUtils.getBitmap to have
         * returned a bitmap in the constructor.
         */
        public int getBitmapWidth()
        {
            return _bm.getWidth();
        }

        public int getBitmapHeight()
        {
            return _bm.getHeight();
        }
    }

    /**
     * Horizontal strip of five coloured icon buttons, pushed to the right by a weighted empty
     * spacer. Each button opens one of the static, reassignable social URLs.
     */
    public class SocialNetworkView extends LinearLayout
    {
        private ImageButton edupassButton = null;
        private ImageButton facebookButton = null;
        private ImageButton twitterButton = null;
        private ImageButton linkedinButton = null;
        private ImageButton youtubeButton = null;

        public SocialNetworkView(Context context)
        {
            super(context);
            setOrientation(LinearLayout.HORIZONTAL);

            // An empty child with weight 1 absorbs all spare width. Added before the buttons, it
            // right-aligns them; added after, it would left-align them.
            LinearLayout space = new LinearLayout(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.weight = 1;
            space.setLayoutParams(params);

            int padding = MARGIN;

            edupassButton = createButton(context, ICON_EDUPASS, padding, EDUPASS_BACKGROUND_COLOR);
            facebookButton = createButton(context, ICON_FACEBOOK, padding, FACEBOOK_BACKGROUND_COLOR);
            twitterButton = createButton(context, ICON_TWITTER, padding, TWITTER_BACKGROUND_COLOR);
            linkedinButton = createButton(context, ICON_LINKEDIN, padding, LINKEDIN_BACKGROUND_COLOR);
            youtubeButton = createButton(context, ICON_YOUTUBE, padding, YOUTUBE_BACKGROUND_COLOR);

            boolean rightAlign = true;

            if(rightAlign)
                addView(space);

            LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params1.rightMargin = padding;
            edupassButton.setLayoutParams(params1);
            addView(edupassButton);

            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params2.rightMargin = padding;
            facebookButton.setLayoutParams(params2);
            addView(facebookButton);

            LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params3.rightMargin = padding;
            twitterButton.setLayoutParams(params3);
            addView(twitterButton);

            LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params4.rightMargin = padding;
            linkedinButton.setLayoutParams(params4);
            addView(linkedinButton);

            // The last button has no right margin. The right padding that autoLayout gives the
            // strip provides the gap.
            LinearLayout.LayoutParams params5 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            youtubeButton.setLayoutParams(params5);
            addView(youtubeButton);

            if(!rightAlign)
                addView(space);

            edupassButton.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    openLink(URL_BRILERIA_EDUPASS);
                }
            });

            facebookButton.setOnClickListener(new OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    openLink(URL_BRILERIA_FACEBOOK);
                }
            });

            twitterButton.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    openLink(URL_BRILERIA_TWITTER);

                }
            });

            linkedinButton.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    openLink(URL_BRILERIA_LINKEDIN);
                }
            });

            youtubeButton.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    openLink(URL_BRILERIA_YOUTUBE);
                }
            });
        }

        /**
         * Loads the icon and sets all four paddings to the average of the button's default top and
         * bottom paddings, giving an even inset of colour around the image. For example, default
         * paddings of 10 at the top and 14 at the bottom give 12 on every side.
         */
        private ImageButton createButton(Context context, String icon, int padding, int background)
        {
            ImageButton button = new ImageButton(context);
            Bitmap bm1 = GlobalUtils.getBitmap(ICON_PATH, icon);
            button.setImageBitmap(bm1);
            int leftPadding1 = button.getPaddingLeft();
            int topPadding1 = button.getPaddingTop();
            int rightPadding1 = button.getPaddingRight();
            int bottomPadding1 = button.getPaddingBottom();
            int horMidPadding = (leftPadding1+rightPadding1)/2;
            int verMidPadding = (topPadding1+bottomPadding1)/2;
            int maxPadding = Math.max(horMidPadding, verMidPadding);
            int minPadding = Math.min(horMidPadding, verMidPadding);
            button.setPadding(verMidPadding, verMidPadding, verMidPadding, verMidPadding);
            button.setBackgroundColor(background);
            return button;
        }
    }

    /**
     * Sections created once in the constructor. autoLayout only toggles their visibility and sizes
     * and never recreates them.
     */
    private BannerView banner = null;
    private HeaderView headerMobile = null;
    private HeaderView headerDesktop = null;
    private View main = null;
    private SocialNetworkView socialNetwork = null;
    private PassNetworkView passNetwork = null;
    private PassInfoView passInfoMobile = null;
    private PassInfoView passInfoDesktop = null;
    /**
     * Whether the wide arrangement may be used. It is changed through setTabletVersion, which
     * re-runs autoLayout.
     */
    private boolean _isTablet = false;
    /**
     * Arrangement chosen by the most recent autoLayout call.
     */
    private int _typeLayout;
    /**
     * Banner bitmap width divided by its height, recomputed on every autoLayout. The
     * tablet-but-narrow path uses it to scale the banner height.
     */
    private double _bannerFormFactor;
    private int _bannerWidth;

    /**
     * Logo header that opens URL_BRILERIA_HTTP when tapped. In the desktop layout the logo sits in
     * a vertical column above a right-aligned social strip of its own. In the mobile layout it
     * contains only the logo.
     */
    public class HeaderView extends LinearLayout implements MDecorationViewBorder
    {
        public HeaderView(Context context, int typeLayout)
        {
            super(context);
            setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            setOrientation(LinearLayout.HORIZONTAL);

            ImageButton logoButton = new ImageButton(context);
            Bitmap bm = GlobalUtils.getBitmap(ICON_PATH, ICON_LOGO);
            logoButton.setBackgroundColor(Color.TRANSPARENT);
            logoButton.setImageBitmap(bm);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            logoButton.setLayoutParams(params);
            logoButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            logoButton.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    openLink(URL_BRILERIA_HTTP);
                }
            });

            // The desktop variant holds its own SocialNetworkView instance, separate from the
            // outer socialNetwork field. This is why autoLayout hides the outer strip whenever the
            // desktop header is shown.
            if(typeLayout == LAYOUT_DESKTOP)
            {
                LinearLayout passAndSocialNetwork = new LinearLayout(context);
                passAndSocialNetwork.setOrientation(LinearLayout.VERTICAL);

                PassNetworkView passNetwork = new PassNetworkView(context, typeLayout);
                passNetwork.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                ((LinearLayout.LayoutParams)passNetwork.getLayoutParams()).gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;

                passAndSocialNetwork.addView(logoButton);

                SocialNetworkView socialNetwork = new SocialNetworkView(context);
                LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params1.topMargin = MARGIN;
                params1.bottomMargin = MARGIN;
                params1.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                socialNetwork.setLayoutParams(params1);
                passAndSocialNetwork.addView(socialNetwork);

                addView(passAndSocialNetwork);
                // Params are assigned after addView. This still takes effect because
                // setLayoutParams triggers a new layout.
                passAndSocialNetwork.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                ((LinearLayout.LayoutParams)passAndSocialNetwork.getLayoutParams()).gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            }
            else
            {
                addView(logoButton);
            }
        }

        /**
         * Shows a bottom separator line, or no background at all. autoLayout enables it only for
         * the mobile header.
         */
        @Override
        public void setBorderVisibility(boolean isEnabled)
        {
            if(isEnabled)
                setBackgroundDrawable(getLineBottomBorder(LINE_COLOR));
            else
                setBackgroundDrawable(null);
        }

        @Override
        public Drawable getBorder()
        {
            return getBackground();
        }

    }

    /**
     * main must not already have a parent, since addView would reject it. The constructor builds
     * every section and adds them in this order: mobile header, desktop header, social strip,
     * banner, main, link buttons, desktop footer, mobile footer. It then wires the dial
     * long-presses and calls autoLayout so that only one variant of each pair is visible before
     * the first layout.
     */
    public MDecorationView(Context context, View main)
    {
        super(context);

        setFocusable(true);
        setFocusableInTouchMode(true);

        setOrientation(LinearLayout.VERTICAL);

        // configLayout starts as the tablet value, so the chain below sets _isTablet to true. Any
        // value other than the smartphone constant also gives true.
        String configLayout = INI_CONFIGLAYOUT_TABLET;

        this._typeLayout = LAYOUT_DESKTOP;

        if(configLayout.equals(INI_CONFIGLAYOUT_TABLET))
            _isTablet = true;
        else
            if(configLayout.equals(INI_CONFIGLAYOUT_SMARTPHONE))
                _isTablet = false;
            else
                _isTablet = true;

        headerMobile = new HeaderView(context, LAYOUT_MOBILE);
        headerDesktop = new HeaderView(context, LAYOUT_DESKTOP);

        banner = new BannerView(context);

        this.main = main;

        socialNetwork = new SocialNetworkView(context);

        passNetwork = new PassNetworkView(context, LAYOUT_MOBILE);

        passInfoMobile = new PassInfoView(context, LAYOUT_MOBILE);
        passInfoDesktop = new PassInfoView(context, LAYOUT_DESKTOP);

        addView(headerMobile);
        addView(headerDesktop);
        addView(socialNetwork);
        addView(banner);

        // A right and bottom inset of MARGIN, the same amount the shadowed frame from
        // getRectBorder reports through getPadding.
        main.setPadding(0, 0, MARGIN, MARGIN);
        addView(main);

        // One listener shared by all telephone pieces of both footers. It reads the tel: URI
        // stored in the view's tag and opens the dialer. It returns true only when the intent was
        // started, so a failed or untagged press is not consumed.
        OnLongClickListener listener = new OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                boolean returnValue = false;
                if(v instanceof TextView)
                {
                    String action = null;
                    Uri uri = null;
                    TextView textView = (TextView)v;
                    String url = (String)textView.getTag();

                    if(url != null)
                    {
                        try
                        {
                            action = Intent.ACTION_DIAL;
                            uri = Uri.parse(url);

                            Intent intent = new Intent();
                            intent.setAction(action);
                            intent.setData(uri);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // Started from the main activity held by AppManager. Any exception,
                            // such as no app handling ACTION_DIAL, is logged with the action and
                            // URI and then swallowed.
                            AppManager.getInstance().getMainActivity().startActivity(intent);

                            returnValue = true;
                        }
                        catch(Exception e)
                        {
                            MGlobal.writeLogAlways("Errore intent " + action + " " + uri);
                        }
                    }
                }
                return returnValue;
            }
        };

        // Each footer owns its own TextViews, so both lists are wired even though only one footer
        // is visible at a time.
        ArrayList links1 = passInfoMobile.getLinks();
        for(int i=0; i<links1.size(); i++)
        {
            TextView tv = (TextView)links1.get(i);
            tv.setOnLongClickListener(listener);
        }
        ArrayList links2 = passInfoDesktop.getLinks();
        for(int i=0; i<links2.size(); i++)
        {
            TextView tv = (TextView)links2.get(i);
            tv.setOnLongClickListener(listener);
        }

        // Every section must end up with LinearLayout.LayoutParams, because autoLayout casts each
        // section's params to that type.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = MARGIN;
        params.leftMargin = MARGIN;
        params.rightMargin = MARGIN;
        headerMobile.setLayoutParams(params);

        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params1.topMargin = MARGIN;
        params1.leftMargin = MARGIN;
        params1.rightMargin = MARGIN;
        headerDesktop.setLayoutParams(params1);

        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        banner.setLayoutParams(params2);

        LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params3.topMargin = MARGIN;
        params3.leftMargin = MARGIN;
        params3.rightMargin = MARGIN;
        // This replaces whatever params main arrived with, so the caller's sizing for main does
        // not survive.
        main.setLayoutParams(params3);

        LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params4.topMargin = MARGIN;
        params4.leftMargin = MARGIN;
        params4.rightMargin = MARGIN;
        passNetwork.setLayoutParams(params4);
        // Added after main, so the link buttons and both footers appear below the wrapped view.
        addView(passNetwork);

        LinearLayout.LayoutParams params5 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params5.topMargin = MARGIN;
        params5.leftMargin = MARGIN;
        params5.rightMargin = MARGIN;
        passInfoDesktop.setLayoutParams(params5);
        addView(passInfoDesktop);

        LinearLayout.LayoutParams params6 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params6.topMargin = MARGIN;
        params6.leftMargin = MARGIN;
        params6.rightMargin = MARGIN;
        passInfoMobile.setLayoutParams(params6);
        addView(passInfoMobile);

        // The view has no size yet, so the first pass uses the screen size stored in MGlobal.
        // onSizeChanged repeats it with the real dimensions.
        autoLayout(MGlobal.screenWidth, MGlobal.screenHeight);

        boolean useGradient = true;
        if (!useGradient)
        {
           setBackgroundColor(Color.rgb(0, 255, 0));
        }
        else
        {
           int start = GRADIENT_START_COLOR;
           int center = GRADIENT_CENTER_COLOR;
           int stop = GRADIENT_STOP_COLOR;
           // A vertical gradient from white through light grey back to white, behind every
           // section.
           GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {start, center, stop});
           setBackgroundDrawable(gradient);
        }
    }

    /**
     * Hides and then detaches every child except main, leaving only the wrapped view. Children are
     * collected first and removed in a second loop, because removing them inside the index loop
     * would shift later children down and skip some of them.
     */
    public void hideDecoration()
    {
        int childCount = getChildCount();
        ArrayList childrenToRemove = new ArrayList();
        for(int i=0; i<childCount; i++)
        {
            View child = getChildAt(i);
            if(child != getMainView())
            {
                child.setVisibility(GONE);
                childrenToRemove.add(child);
            }
        }
        for(int i=0; i<childrenToRemove.size(); i++)
        {
            View childToRemove = (View)childrenToRemove.get(i);

            removeView(childToRemove);
        }
    }

    public View getMainView()
    {
        return main;
    }

    /**
     * Reads the text colour that a new EditText, themed by context, would use when disabled.
     * defColor is used when no state matches.
     */
    @SuppressWarnings("unused")
    private static int getDisabledColor(Context context)
    {
        EditText foo = new EditText(context);
        ColorStateList colors = foo.getTextColors();
        int defColor = 0xFFCCCCCC;
        int color = colors.getColorForState(new int[]{-android.R.attr.state_enabled}, defColor);
        return color;
    }

    /**
     * Each size change re-runs autoLayout with the new width and height, so the arrangement
     * follows rotation and resizing.
     */
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        autoLayout(w, h);
    }

    /**
     * Hides every child, main included.
     */
    @SuppressWarnings("unused")
    private void initLayout()
    {
        int childCount = getChildCount();
        for(int i=0; i<childCount; i++)
        {
            View child = getChildAt(i);
            child.setVisibility(GONE);
        }
    }

    private void logLayout()
    {
         int childCount = getChildCount();
         for(int i=0; i<childCount; i++)
         {
             View child = getChildAt(i);
             String msg = "Child " + child + " visibility: " + child.getVisibility();
             if(child instanceof MDecorationViewBorder)
             {
                 Drawable border = ((MDecorationViewBorder)child).getBorder();
                 msg += ". Border: " + border;
             }
         }
    }

    public boolean isTabletVersion()
    {
        return _isTablet;
    }

    /**
     * Re-runs autoLayout only when the flag actually changes, using the view's current width and
     * height.
     */
    public void setTabletVersion(boolean b)
    {
        if(_isTablet != b)
        {
            _isTablet = b;
            autoLayout(getWidth(), getHeight());
        }
    }

    /**
     * Params for placing this view in its parent. The result is MATCH_PARENT in both directions,
     * whatever the tablet flag or the screen width.
     */
    public ViewGroup.LayoutParams getCustomLayoutParams()
    {
        int margin = MARGIN;
        int distance = margin + margin;

        int width = MGlobal.screenWidth;
        int height = LinearLayout.LayoutParams.MATCH_PARENT;

        int minimumWidth = banner.getBitmapWidth() + margin;

        boolean isTablet = isTabletVersion();

        boolean useDektopLayout = isTablet;
        if((useDektopLayout) && ((width) > minimumWidth))
        {
            width = width;
        }
        else
        {
            width = width - distance;
        }

        // la vista occupa comunque tutta la larghezza disponibile
        width = LinearLayout.LayoutParams.MATCH_PARENT;

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width, height);

        return params;
    }

    /**
     * Chooses among three arrangements. Wide: the tablet flag is set and screenWidth exceeds the
     * banner width plus MARGIN; sections get that fixed width, centred, and the banner keeps its
     * natural height. Tablet but narrower: the same sections are shown, sized to the screen minus
     * two margins, with the banner height scaled to its aspect ratio. No tablet flag: the mobile
     * header, outer social strip, link buttons and mobile footer replace the banner and the
     * desktop footer.
     */
    private void autoLayout(int screenWidth, int screenHeight)
    {
        _bannerWidth = banner.getBitmapWidth();
        // The width is cast to double before dividing so the ratio keeps its fraction. For
        // example, a 600 by 150 bitmap gives 4.0.
        _bannerFormFactor = (double)banner.getBitmapWidth()/banner.getBitmapHeight();

        int margin = MARGIN;

        int width = _bannerWidth + margin;
        int height = LinearLayout.LayoutParams.WRAP_CONTENT;

        boolean isTablet = isTabletVersion();

        boolean useDektopLayout = isTablet;
        // Example: with a 600-pixel banner the breakpoint is 605. An 800-pixel screen takes this
        // branch, and every section becomes 605 pixels wide and centred.
        if((useDektopLayout) && ((screenWidth) > width))
        {
            _typeLayout = LAYOUT_DESKTOP;

            headerDesktop.setVisibility(VISIBLE);
            headerDesktop.setBorderVisibility(false);

            // The outer social strip is hidden because the desktop header already contains one.
            headerMobile.setVisibility(GONE);

            socialNetwork.setVisibility(GONE);

            banner.setVisibility(VISIBLE);

            main.setVisibility(VISIBLE);
            main.setBackgroundDrawable(getRectBorder(MAIN_BACKGROUND_COLOR, RECT_COLOR, 1, true));

            passNetwork.setVisibility(GONE);

            passInfoDesktop.setVisibility(VISIBLE);
            passInfoDesktop.setBorderVisibility(true);

            passInfoMobile.setVisibility(GONE);
        }
        else
        {
            // _typeLayout stays desktop for the tablet case below and is overwritten only in the
            // non-tablet case.
            _typeLayout = LAYOUT_DESKTOP;

            // Example: a 480-pixel screen gives sections 470 pixels wide.
            width = screenWidth - (margin + margin);

            boolean resizeBannerOnDesktopLayout = isTablet;
            if(resizeBannerOnDesktopLayout)
            {
                // Adds one before truncating, so the height is never below the exact ratio. For
                // example, 470 / 4.0 + 1 = 118.5 becomes 118.
                height = (int)(width / _bannerFormFactor + 1);

                headerDesktop.setVisibility(VISIBLE);
                headerDesktop.setBorderVisibility(false);

                headerMobile.setVisibility(GONE);

                socialNetwork.setVisibility(GONE);

                banner.setVisibility(VISIBLE);

                main.setVisibility(VISIBLE);
                main.setBackgroundDrawable(getRectBorder(MAIN_BACKGROUND_COLOR, RECT_COLOR, 1, true));

                passNetwork.setVisibility(GONE);

                passInfoDesktop.setVisibility(VISIBLE);
                passInfoDesktop.setBorderVisibility(true);

                passInfoMobile.setVisibility(GONE);
            }
            else
            {
                // Phone arrangement: the bordered mobile header and the outer social strip replace
                // the banner, and the link buttons and mobile footer appear below main.
                _typeLayout = LAYOUT_MOBILE;

                headerDesktop.setVisibility(GONE);

                headerMobile.setVisibility(VISIBLE);
                headerMobile.setBorderVisibility(true);

                socialNetwork.setVisibility(VISIBLE);

                banner.setVisibility(GONE);

                main.setVisibility(VISIBLE);
                main.setBackgroundDrawable(getRectBorder(MAIN_BACKGROUND_COLOR, RECT_COLOR, 1, true));

                passNetwork.setVisibility(VISIBLE);

                passInfoMobile.setVisibility(VISIBLE);
                passInfoMobile.setBorderVisibility(true);

                passInfoDesktop.setVisibility(GONE);
            }
        }

        // Sizes are applied to every section, visible or not, so a later switch of visibility
        // needs no extra sizing. CENTER gravity centres each section horizontally in this vertical
        // container.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)headerMobile.getLayoutParams();
        params.width = width;
        params.gravity = Gravity.CENTER;
        // A right padding of MARGIN keeps content clear of the point where the line borders stop,
        // MARGIN short of the right edge.
        headerMobile.setPadding(0, 0, margin, 0);

        LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams)headerDesktop.getLayoutParams();
        params1.width = width;
        params1.gravity = Gravity.CENTER;
        headerDesktop.setPadding(0, 0, margin, 0);

        LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams)socialNetwork.getLayoutParams();
        params2.width = width;
        params2.gravity = Gravity.CENTER;
        params2.topMargin = MARGIN;
        socialNetwork.setPadding(0, 0, margin, 0);

        LinearLayout.LayoutParams params3 = (LinearLayout.LayoutParams)banner.getLayoutParams();
        params3.width = width;
        // Only the banner gets an explicit height: WRAP_CONTENT in the wide and phone paths, the
        // scaled value in the tablet-but-narrow path.
        params3.height = height;
        params3.gravity = Gravity.CENTER;
        banner.setPadding(0, 0, margin, 0);

        LinearLayout.LayoutParams params4 = (LinearLayout.LayoutParams)main.getLayoutParams();
        params4.width = width;
        params4.gravity = Gravity.CENTER;

        LinearLayout.LayoutParams params5 = (LinearLayout.LayoutParams)passNetwork.getLayoutParams();
        params5.width = width;
        params5.gravity = Gravity.CENTER;
        passNetwork.setPadding(0, 0, margin, 0);

        LinearLayout.LayoutParams params6 = (LinearLayout.LayoutParams)passInfoMobile.getLayoutParams();
        params6.width = width;
        params6.gravity = Gravity.CENTER;
        passInfoMobile.setPadding(0, 0, margin, 0);

        LinearLayout.LayoutParams params7 = (LinearLayout.LayoutParams)passInfoDesktop.getLayoutParams();
        params7.width = width;
        params7.gravity = Gravity.CENTER;
        passInfoDesktop.setPadding(0, 0, margin, 0);

        logLayout();

        // Posted so it runs after the current pass has finished. It makes this view visible and
        // requests a fresh layout, so the changed params are applied even when autoLayout was
        // called from onSizeChanged during layout.
        post(new Runnable()
        {
            @Override
            public void run()
            {
                setVisibility(View.VISIBLE);
                requestLayout();
            }
        });
    }

    /**
     * Returns the default text colour list of a throwaway TextView built with context, so other
     * screens can match the theme's label colours.
     */
    public static ColorStateList getLabelColors(Context context)
    {
        TextView templateForColors = new TextView(context);
        return templateForColors.getTextColors();
    }

    public static ColorStateList getCheckBoxColors(Context context)
    {
        CheckBox templateForColors = new CheckBox(context);
        return templateForColors.getTextColors();
    }

    /**
     * The pressed and unpressed state sets exclude each other, so the pressed colour shows exactly
     * while the view is pressed, whatever the order of entries.
     */
    public static StateListDrawable getButtonBackgroundColors()
    {
        StateListDrawable newButtonBackgroundDrawables = new StateListDrawable();

        newButtonBackgroundDrawables.addState(new int[]{-android.R.attr.state_pressed}, new ColorDrawable(BUTTON_BACKGROUND_COLOR));
        newButtonBackgroundDrawables.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(BUTTON_PRESSED_BACKGROUND_COLOR));

        return newButtonBackgroundDrawables;
    }

    /**
     * Focused enabled fields get a 2-pixel focus border, unfocused enabled fields a 1-pixel grey
     * border, and unfocused disabled fields a grey fill. A focused disabled field matches none of
     * these sets; the setEnabled override in createInputField clears focus, which keeps its fields
     * out of that state.
     */
    public static StateListDrawable getInputBackgroundColors()
    {
        StateListDrawable newButtonBackgroundDrawables = new StateListDrawable();

        Drawable backgroundFocus = getRectBorder(INPUT_BACKGROUND_COLOR, INPUT_FOCUS_BORDER_COLOR, 2);
        Drawable backgroundBlur = getRectBorder(INPUT_BACKGROUND_COLOR, INPUT_BLUR_BORDER_COLOR, 1);

        Drawable backgroundDisable = getRectBorder(INPUT_DISABLED_BACKGROUND_COLOR, INPUT_BLUR_BORDER_COLOR, 1);

        Drawable backgroundEnable = backgroundBlur;

        newButtonBackgroundDrawables.addState(new int[]{android.R.attr.state_focused, android.R.attr.state_enabled}, backgroundFocus);
        newButtonBackgroundDrawables.addState(new int[]{-android.R.attr.state_focused, android.R.attr.state_enabled}, backgroundEnable);
        newButtonBackgroundDrawables.addState(new int[]{-android.R.attr.state_focused, -android.R.attr.state_enabled}, backgroundDisable);

        return newButtonBackgroundDrawables;
    }

    public static Drawable getRectBorder(final int cBackground, final int cBorder, final int strokeWidth)
    {
        return getRectBorder(cBackground, cBorder, strokeWidth, false);
    }

    /**
     * Returns a ColorDrawable subclass that paints its own frame: inset by one pixel, filled with
     * cBackground and stroked with cBorder at strokeWidth. With withShadow it leaves MARGIN pixels
     * free on the right and bottom, reports them through getPadding, and fills them with stepped
     * grey lines.
     */
    public static Drawable getRectBorder(final int cBackground, final int cBorder, final int strokeWidth, final boolean withShadow)
    {
        Drawable border = new ColorDrawable()
        {
            @Override
            public boolean getPadding(Rect padding)
            {
                // Only the shadow case changes the padding, making the owning view keep its
                // content MARGIN away from the right and bottom edges. Left and top keep what the
                // superclass reported.
                boolean b = super.getPadding(padding);

                if (withShadow)
                {
                    padding.right = MARGIN;
                    padding.bottom = MARGIN;
                    b = true;
                }

                return b;
            }

            @Override
            public void draw(Canvas graphics)
            {
                // copyBounds returns a copy, so shrinking it leaves the drawable's own bounds
                // unchanged. The one-pixel inset keeps the stroke inside the bounds.
                Rect rectDrawRect = copyBounds();
                rectDrawRect.left++;
                rectDrawRect.top++;
                rectDrawRect.right--;
                rectDrawRect.bottom--;

                if (withShadow)
                {
                    rectDrawRect.right -= MARGIN;
                    rectDrawRect.bottom -= MARGIN;
                }

                Paint p = new Paint();
                p.setColor(cBackground);
                p.setStyle(Paint.Style.FILL);
                graphics.drawRect(rectDrawRect, p);
                p.setColor(cBorder);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(strokeWidth);
                graphics.drawRect(rectDrawRect, p);

                int colorRef = GRADIENT_CENTER_COLOR;

                if (withShadow)
                {
                    p.setColor(Color.RED);
                    int diff = 16;
                    for (int i = 1; i <= MARGIN; i++)
                    {
                        // Each step darkens the reference grey by (MARGIN - i) * 16 per channel.
                        // With MARGIN 5 and reference 233, step 1 is 169, right next to the frame,
                        // and step 5 is 233, the outermost.
                        int color2 = Color.rgb(Color.red(colorRef) - (MARGIN-i)*diff, Color.green(colorRef) - (MARGIN-i)*diff, Color.blue(colorRef) - (MARGIN-i)*diff);
                        if (color2 < 0xFF000000)
                            color2 = 0xFF000000;

                        p.setColor(color2);

                        // Step i draws one line i pixels below the frame and one i pixels to its
                        // right. The bottom line runs one pixel further so the two meet, and the
                        // shadow spreads diagonally from the bottom-right corner.
                        graphics.drawLine(rectDrawRect.left + i, rectDrawRect.bottom + i, rectDrawRect.right + i + 1, rectDrawRect.bottom + i, p);
                        graphics.drawLine(rectDrawRect.right + i, rectDrawRect.top + i, rectDrawRect.right + i, rectDrawRect.bottom + i, p);
                    }
                }
            }
        };
        return border;
    }

    /**
     * Draws only a horizontal line on the last pixel row, stopping MARGIN short of the right edge,
     * in line with the right padding autoLayout gives the sections. No fill is painted.
     */
    public static Drawable getLineBottomBorder(final int c)
    {
        final int color = c;
        Drawable border = new ColorDrawable()
        {
            @Override
            public void draw(Canvas graphics)
            {
                Rect rectDrawRect = copyBounds();
                rectDrawRect.bottom--;

                Paint p = new Paint();
                p.setColor(color);
                p.setStyle(Paint.Style.STROKE);

                graphics.drawLine(rectDrawRect.left, rectDrawRect.bottom, rectDrawRect.right - MARGIN, rectDrawRect.bottom, p);
            }
        };
        return border;
    }

    /**
     * Same line as getLineBottomBorder but on the top row. The decrement of bottom does not affect
     * this line.
     */
    public static Drawable getLineTopBorder(final int c)
    {
        final int color = c;
        Drawable border = new ColorDrawable()
        {
            @Override
            public void draw(Canvas graphics)
            {
                Rect rectDrawRect = copyBounds();
                rectDrawRect.bottom--;

                Paint p = new Paint();
                p.setColor(color);
                p.setStyle(Paint.Style.STROKE);

                graphics.drawLine(rectDrawRect.left, rectDrawRect.top, rectDrawRect.right - MARGIN, rectDrawRect.top, p);
            }
        };
        return border;
    }

    public static EditText createInputField(Context context)
    {
        return createInputField(context, false);
    }

    /**
     * Single-line EditText using the state-list frame from getInputBackgroundColors, 4 extra
     * pixels of padding on each side, and full-width params with MARGIN side margins. Plain fields
     * have their input type and IME options adjusted through GlobalUtils. Password fields get the
     * text-password input type.
     */
    public static EditText createInputField(Context context, boolean isPassword)
    {
        EditText input = new EditText(context)
        {
            @Override
            public void setEnabled(boolean b)
            {
                super.setEnabled(b);
                if(hasFocus())
                    clearFocus();
            }
        };

        input.setText("");
        input.setSingleLine();

        if(!isPassword)
        {
            // Changing the input type can replace the typeface, so the one in use before the
            // change is restored if it differs.
            Typeface oldTypeFace = input.getTypeface();
            input.setInputType(GlobalUtils.getInputTypeForNoTextPrediction(input.getInputType()));
            input.setImeOptions(GlobalUtils.getImeOptionsForNoTextResize(input.getImeOptions()));
            Typeface newTypeFace = input.getTypeface();
            if(oldTypeFace != newTypeFace)
                input.setTypeface(oldTypeFace);
        }
        else
        {
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            input.setImeOptions(GlobalUtils.getImeOptionsForNoTextResize(input.getImeOptions()));
        }

        input.setBackgroundDrawable(getInputBackgroundColors());
        // Padding is read after the background is set, so the 4 extra pixels are added to whatever
        // padding is in effect with the new frame.
        input.setPadding(input.getPaddingLeft()+4, input.getPaddingTop(), input.getPaddingRight()+4, input.getPaddingBottom());

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = MARGIN;
        params.rightMargin = MARGIN;

        input.setLayoutParams(params);

        return input;
    }

    /**
     * Same params as getCheckBoxLayoutParams: natural size with MARGIN on both sides.
     */
    public static LinearLayout.LayoutParams getLabelLayoutParams()
    {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = MARGIN;
        params.rightMargin = MARGIN;
        return params;
    }

    public static LinearLayout.LayoutParams getCheckBoxLayoutParams()
    {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = MARGIN;
        params.rightMargin = MARGIN;
        return params;
    }

    /**
     * When the window loses focus, focus is cleared from the direct child that holds it. Calling
     * clearFocus on a ViewGroup passes it down to the focused descendant.
     */
    @Override
    public void onWindowFocusChanged(boolean b)
    {
        super.onWindowFocusChanged(b);
        if(!b)
        {
            View focusedChild = getFocusedChild();
            if(focusedChild != null)
                focusedChild.clearFocus();
        }
    }

    /**
     * Opens link with a VIEW intent. Any exception, including none raised by a missing handler
     * app, is logged with the link and swallowed, so click handlers calling this never throw.
     */
    public static void openLink(final String link)
    {
        try
        {
            execCommandFromProtocol(link);
        }
        catch(Exception e)
        {
            MGlobal.writeLogAlways("Errore link " + link);
        }
    }

    /**
     * Parses command as a URI and starts a VIEW intent with FLAG_ACTIVITY_NEW_TASK from the main
     * activity held by AppManager. Exceptions reach the caller. Uri.parse does not validate its
     * input, so an unusable string fails only when startActivity runs.
     */
    public static void execCommandFromProtocol(String command) throws Exception
    {
       Intent exeFileIntent = new Intent();
       exeFileIntent.setAction(Intent.ACTION_VIEW);
       exeFileIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

       Uri data = Uri.parse(command);
       exeFileIntent.setData(data);

       AppManager.getInstance().getMainActivity().startActivity(exeFileIntent);
    }

}
