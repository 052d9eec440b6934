/*
 * Holds popup UI settings as a string-keyed map of loosely typed values; setters store values
 * under fixed keys and getters cast them back. initialize supplies the Context and the private
 * "popupUI" SharedPreferences, and must run before setPackageName, setLayoutRichResId,
 * setLayoutTextResId and persist. persist and save write the map as JSON, through RsaKeyUtil, Java
 * serialization and Base64, into JsonPrefs. readExternal and writeExternal carry only that JSON
 * form. findTaggedView uses toViewType's codes and collectViews to find the first view of a given
 * kind whose tag matches a name.
 */
package com.tms.sdk.popup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class PopupSettings implements Externalizable {

    /**
     * Public and shared by every accessor; each key pairs with one setter and one getter. A
     * getter's cast assumes the setter's type, so a value put directly under a key with another
     * type fails with ClassCastException on read.
     */
    public HashMap<String, Object> settings = new HashMap<String, Object>();
    /**
     * context, prefs and packageName are not written by writeExternal. After reading they come
     * back as null, null and their initial value, so initialize must be called again.
     */
    private Context context = null;
    private transient SharedPreferences prefs = null;
    private String packageName = "";

    /**
     * Externalizable needs this public no-arg constructor to rebuild an instance before
     * readExternal runs.
     */
    public PopupSettings() {
    }

    /**
     * Listener types stored in the settings map and cast back by the click and touch getters.
     */
    public interface ClickListener extends Serializable {
        void onClick();
    }

    public interface TouchListener extends Serializable {
        void onTouch();
    }

    /**
     * Walks the tree breadth-first, using the list as a FIFO queue, so the result starts with v,
     * then its children, then its grandchildren. A root that is not a ViewGroup gives a
     * one-element list.
     */
    private List<View> collectViews(final View v) {
        //Create a resulting list.
        List<View> list = new ArrayList<View>();
        //Add first view to process.
        List<View> loop = new ArrayList<View>();
        loop.add(v);
        //Loop in a sub elements.
        while (!loop.isEmpty()) {
            //Get first element.
            View child = loop.remove(0);
            //Add it to the result.
            list.add(child);
            //If this element is view group.
            if (child instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) child;
                int cnt = vg.getChildCount();
                for (int i = 0; i < cnt; i++) {
                    loop.add(vg.getChildAt(i)); //Add childs to the loop.
                }
            }
        }
        return list;

    }

    /**
     * A view with no tag never matches; otherwise the tag's toString must equal tagName exactly,
     * case included.
     */
    private Boolean matchesTag(View view, String tagName) {
        Boolean validTag = false;

        if (view.getTag() != null) {
            if (view.getTag().toString().equals(tagName)) {
                validTag = true;
            }
        }

        return validTag;
    }


    /**
     * btnIdx must be inside the stored array or ArrayIndexOutOfBoundsException is thrown, and the
     * element must be a ClickListener. Null is returned only when no listeners were ever set.
     */
    public ClickListener getBottomBtnTextClickListener(int btnIdx) {
        if (this.settings.containsKey("bottom_btn_text_clickListener")) {
            return (ClickListener) ((Object[]) this.settings.get("bottom_btn_text_clickListener"))[btnIdx];
        } else {
            return null;
        }
    }


    public String getTopBackgroundColor() {
        return (String) this.settings.get("top_background_color");
    }

    /**
     * Like the other int getters without a default, this throws NullPointerException on unboxing
     * when the key was never set.
     */
    public int getTopBackgroundResId() {
        return ((Integer) this.settings.get("top_background_res_id")).intValue();
    }

    public Boolean getTopLayoutFlag() {
        return (Boolean) this.settings.get("top_layout_flag");
    }

    public int getTopTitleResId() {
        return ((Integer) this.settings.get("top_title_res_id")).intValue();
    }

    public String getTopTitleText() {
        return (String) this.settings.get("top_title_text_data");
    }

    public String getTopTextColor() {
        return (String) this.settings.get("top_text_color");
    }


    /**
     * Returns 25 when unset; the bottom button and content text sizes default to 15 instead.
     */
    public int getTopTextSize() {
        if (this.settings.containsKey("top_text_size")) {
            return ((Integer) this.settings.get("top_text_size")).intValue();
        } else {
            return 25;

        }
    }

    public String getTopTitleType() {
        return (String) this.settings.get("top_title_type");
    }

    // Type codes match the cases in findTaggedView().
    @SuppressLint("DefaultLocale")
    public int toViewType(String viewClassName) {
        // Example: "ImageButton" lowercases to "imagebutton" and maps to 7. Unknown names map to
        // 0, which findTaggedView treats as no match. Locale.ROOT keeps the lowercase mapping
        // independent of the device language.
        int viewType = 0;
        Logger.log(viewClassName);
        if (viewClassName.toLowerCase(Locale.ROOT).equals("textview")) {
            viewType = 1;
        } else if (viewClassName.toLowerCase(Locale.ROOT).equals("linearlayout")) {
            viewType = 2;
        } else if (viewClassName.toLowerCase(Locale.ROOT).equals("webview")) {
            viewType = 3;
        } else if (viewClassName.toLowerCase(Locale.ROOT).equals("progressbar")) {
            viewType = 4;
        } else if (viewClassName.toLowerCase(Locale.ROOT).equals("imageview")) {
            viewType = 5;
        } else if (viewClassName.toLowerCase(Locale.ROOT).equals("button")) {
            viewType = 6;
        } else if (viewClassName.toLowerCase(Locale.ROOT).equals("imagebutton")) {
            viewType = 7;
        } else if (viewClassName.toLowerCase(Locale.ROOT).equals("relativelayout")) {
            viewType = 8;
        }


        return viewType;
    }


    public String getPrefWebLinkUrl() {
        return (String) this.settings.get("pref_web_link_url");
    }


    public String[] getXmlRichButtonTagNames() {
        return (String[]) this.settings.get("xml_rich_button_tag_name");
    }

    public String[] getXmlRichButtonTypes() {
        return (String[]) this.settings.get("xml_rich_button_type");
    }

    public String[] getXmlTextButtonTagNames() {
        return (String[]) this.settings.get("xml_text_button_tag_name");
    }

    public String[] getXmlTextButtonTypes() {
        return (String[]) this.settings.get("xml_text_button_type");
    }


    /**
     * Unlike most getters, both an absent key and an explicit null give false here.
     */
    public Boolean getXmlAndDefaultFlag() {
        if (this.settings.get("xml_and_default_flag") != null) {
            return (Boolean) this.settings.get("xml_and_default_flag");
        } else {
            return false;
        }
    }

    //setter
    public void setPopupActivity(Activity value) {
        this.settings.put("popup_activity", value);
    }

    //setter
    public void setBottomBtnTextNames(String... values) {
        this.settings.put("bottom_btn_text_name", values);
    }

    public void setBottomRichBtnCount(int value) {
        this.settings.put("bottom_rich_btn_count", Integer.valueOf(value));
    }

    public void setBottomTextBtnCount(int value) {
        this.settings.put("bottom_text_btn_count", value);
    }

    public void setBottomBtnTextState(Boolean value) {
        this.settings.put("bottom_btn_text_state", value);
    }

    /**
     * Stores "#" followed by the RsaKeyUtil.toHex strings for red, green and blue, with no alpha
     * part, unlike setPopupBackgroundColor.
     */
    public void setContentTextColor(int r, int g, int b) {
        String R = RsaKeyUtil.toHex(r);
        String G = RsaKeyUtil.toHex(g);
        String B = RsaKeyUtil.toHex(b);

        String rgba = "#" + R + G + B; // fully non-transparent
        this.settings.put("content_text_color", rgba);
    }

    /**
     * Resolves a layout resource name to its id in packageName as set by setPackageName, using the
     * Context from initialize. getIdentifier returns 0 when no such layout exists, and that 0 is
     * stored as is.
     */
    public void setLayoutRichResId(String rsc) {
        int r = context.getResources().getIdentifier(rsc, "layout", packageName);
        this.settings.put("layout_rich_res_id", Integer.valueOf(r));
    }

    public void setLayoutTextResId(String rsc) {
        int r = context.getResources().getIdentifier(rsc, "layout", packageName);
        this.settings.put("layout_text_res_id", Integer.valueOf(r));
    }

    public void setReadList(String value) {
        this.settings.put("read_list", value);
    }

    public Activity getPopupActivity() {
        return (Activity) this.settings.get("popup_activity");
    }

    //setter
    public void setPackageName(String pName) {
        // prefs is created by initialize, so calling this first throws NullPointerException.
        // commit writes the package name to the preferences synchronously.
        SharedPreferences.Editor defaultEditor = prefs.edit();
        packageName = pName;
        defaultEditor.putString("packagename", pName);
        defaultEditor.commit();
    }


    /**
     * <br>Context를 설정한다.
     */
    public void initialize(Context c) {
        this.context = c;
        prefs = context.getSharedPreferences("popupUI", Context.MODE_PRIVATE);
    }

    public String getBottomBackgroundColor() {
        return (String) this.settings.get("bottom_Background_color");
    }


    // The alpha component comes last in the arguments but first in the stored color.
    public void setPopupBackgroundColor(int r, int g, int b, int a) {
        String A = RsaKeyUtil.toHex(a);
        String R = RsaKeyUtil.toHex(r);
        String G = RsaKeyUtil.toHex(g);
        String B = RsaKeyUtil.toHex(b);

        String rgba = "#" + A + R + G + B;
        this.settings.put("popup_background_color", rgba);
    }

    public int getBottomBackgroundResId() {
        return ((Integer) this.settings.get("bottom_Background_res_id")).intValue();
    }

    /**
     * The varargs array itself is stored; getBottomBtnRichClickListener indexes into it.
     */
    public void setBottomBtnRichClickListeners(Object... values) {
        this.settings.put("bottom_btn_rich_clickListener", values);
    }

    public int[] getBottomBtnResIds() {
        return (int[]) this.settings.get("bottom_btn_res_id");
    }

    public void setWebLinkRichTouchListener(Object value) {
        this.settings.put("web_link_rich_touchListener", value);
    }

    public String getBottomBtnTextColor() {
        return (String) this.settings.get("bottom_btn_text_color");
    }

    public void setBottomBtnTextClickListeners(Object... values) {
        this.settings.put("bottom_btn_text_clickListener", values);
    }


    public void setTopLayoutFlag(Boolean value) {
        this.settings.put("top_layout_flag", value);
    }

    public void setTopTitleText(String value) {
        this.settings.put("top_title_text_data", value);
    }

    public String[] getBottomBtnTextNames() {
        return (String[]) this.settings.get("bottom_btn_text_name");
    }

    public void setTopTextColor(int r, int g, int b) {
        String R = RsaKeyUtil.toHex(r);
        String G = RsaKeyUtil.toHex(g);
        String B = RsaKeyUtil.toHex(b);

        String rgba = "#" + R + G + B; // fully non-transparent
        this.settings.put("top_text_color", rgba);
    }

    public int getBottomBtnTextSize() {
        if (this.settings.containsKey("bottom_btn_text_size")) {
            return ((Integer) this.settings.get("bottom_btn_text_size")).intValue();
        } else {
            return 15;
        }
    }

    public void setTopTitleType(String value) {
        this.settings.put("top_title_type", value);
    }

    /**
     * A missing key unboxes null and throws, and the catch turns that into a default of 1;
     * getBottomTextBtnCount defaults to 2 the same way.
     */
    public int getBottomRichBtnCount() {
        try {
            return (Integer) this.settings.get("bottom_rich_btn_count");
        } catch (Exception e) {
            return 1;
        }
    }

    public void setPrefWebLinkUrl(String value) {
        this.settings.put("pref_web_link_url", value);
    }

    public int getBottomTextBtnCount() {
        try {
            return (Integer) this.settings.get("bottom_text_btn_count");
        } catch (Exception e) {
            return 2;
        }
    }

    public void setXmlRichButtonTagNames(String... values) {
        this.settings.put("xml_rich_button_tag_name", values);
    }

    //getter
    public Boolean getBottomBtnTextState() {
        return (Boolean) this.settings.get("bottom_btn_text_state");
    }

    public void setXmlRichButtonTypes(String... values) {
        this.settings.put("xml_rich_button_type", values);
    }

    public String getContentBackgroundColor() {
        return (String) this.settings.get("content_background_color");
    }

    public void setXmlTextButtonTagNames(String... values) {
        this.settings.put("xml_text_button_tag_name", values);
    }

    public int getContentBackgroundResId() {
        return ((Integer) this.settings.get("content_background_res_id")).intValue();
    }

    public void setXmlTextButtonTypes(String... values) {
        this.settings.put("xml_text_button_type", values);
    }

    public String getContentTextColorValue() {
        return (String) this.settings.get("content_text_color");
    }

    public void setXmlAndDefaultFlag(Boolean value) {
        this.settings.put("xml_and_default_flag", value);
    }


    public int getContentTextSize() {
        if (this.settings.containsKey("content_text_size")) {
            return ((Integer) this.settings.get("content_text_size")).intValue();
        } else {
            return 15;
        }
    }


    /**
     * Serializes the JSON form of settings with ObjectOutputStream, encodes the bytes with Base64
     * flag 0 (Base64.DEFAULT, which inserts line breaks) and stores the text under
     * "pref_popup_setting" through JsonPrefs. The local JsonPrefs shadows the SharedPreferences
     * field. JSON and IO failures are logged, and nothing is stored.
     */
    public void persist() {
        ObjectOutputStream objOutStream = null;
        try {
            ByteArrayOutputStream byteArrOutStream = new ByteArrayOutputStream();
            objOutStream = new ObjectOutputStream(byteArrOutStream);
            objOutStream.writeObject(RsaKeyUtil.mapToJson(this.settings));
            String prefTrackers = new String(Base64.encodeToString(byteArrOutStream.toByteArray(), 0));
            JsonPrefs prefs = new JsonPrefs(context);
            prefs.putString("pref_popup_setting", prefTrackers);
        } catch (JSONException e) {
            Logger.log(e.getMessage());
        } catch (IOException e) {
            Logger.log(e.getMessage());
        } finally {
            // Closing in finally releases the stream after a failure too; errors from close are
            // ignored.
            if (objOutStream != null) {
                try {
                    objOutStream.close();
                } catch (IOException ignored) {
                }
            }
        }

    }


    /**
     * Delegates to persist.
     */
    public void save() {

        persist();
    }


    public int getLayoutRichResId() {
        return ((Integer) this.settings.get("layout_rich_res_id")).intValue();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Expects the single object written by writeExternal to be a JSON String. On a JSON parse
        // failure the error is logged and settings keeps its current contents.
        String jsonStr = (String) in.readObject();
        try {
            JSONObject e = new JSONObject(jsonStr);
            this.settings = RsaKeyUtil.jsonToMap(e);
        } catch (JSONException e) {
            Logger.log(e.getMessage());
        }
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        try {

            // Only settings is written, in the JSON form from RsaKeyUtil.mapToJson; on
            // JSONException nothing is written and the error is only logged.
            out.writeObject(RsaKeyUtil.mapToJson(this.settings));
        } catch (JSONException e) {
            Logger.log(e.getMessage());
        }
    }

    //getter
    public int getLayoutTextResId() {
        return ((Integer) this.settings.get("layout_text_res_id")).intValue();
    }

    public String getReadList() {
        return (String) this.settings.get("read_list");
    }

    public ClickListener getBottomBtnRichClickListener(int btnIdx) {
        if (this.settings.containsKey("bottom_btn_rich_clickListener")) {
            return (ClickListener) ((Object[]) this.settings.get("bottom_btn_rich_clickListener"))[btnIdx];
        } else {
            return null;
        }
    }


    public String getPopupBackgroundColor() {
        return (String) this.settings.get("popup_background_color");
    }

    public int getPopupBackgroundResId() {
        return ((Integer) this.settings.get("popup_background_res_id")).intValue();
    }


    /**
     * Returns null when no listener was set; a stored value that is not a TouchListener throws
     * ClassCastException.
     */
    public TouchListener getWebLinkRichTouchListener() {
        if (this.settings.containsKey("web_link_rich_touchListener")) {
            return ((TouchListener) this.settings.get("web_link_rich_touchListener"));
        } else {
            return null;
        }
    }


    /**
     * Scans views in collectViews' breadth-first order and returns the first one of the requested
     * kind whose tag matches, so a match nearer the root wins. positionCount counts the views
     * skipped before the match, so it indexes that match in views.
     */
    public View findTaggedView(View rootView, int type, String tag) {
        List<View> views = collectViews(rootView);
        int positionCount = 0;
        Boolean validTag = false;


        for (View view : views) {
            switch (type) {
                case 1: //textview
                    // instanceof also accepts subclasses: Button extends TextView, so type 1 can
                    // return a Button, and ImageButton extends ImageView, so type 5 can return an
                    // ImageButton.
                    if (view instanceof TextView) {
                        validTag = matchesTag(view, tag);
                    }

                    break;
                case 3: //webview
                    if (view instanceof WebView) {
                        validTag = matchesTag(view, tag);
                    }
                    break;
                case 4: //progressbar
                    if (view instanceof ProgressBar) {
                        validTag = matchesTag(view, tag);
                    }
                    break;
                case 6: //button
                    if (view instanceof Button) {
                        validTag = matchesTag(view, tag);
                    }
                    break;
                case 5: //imageview
                    if (view instanceof ImageView) {
                        validTag = matchesTag(view, tag);
                    }
                    break;
                case 2: //linearlayout
                    if (view instanceof LinearLayout) {
                        validTag = matchesTag(view, tag);
                    }
                    break;
                case 8: //relativeLayout
                    if (view instanceof RelativeLayout) {
                        validTag = matchesTag(view, tag);
                    }
                    break;
                case 7: //imagebutton
                    if (view instanceof ImageButton) {
                        validTag = matchesTag(view, tag);
                    }
                    break;
                default:
                    break;

            }

            // validTag only becomes true on a match, and the loop stops at that point, so a true
            // value never carries over from an earlier view.
            if (validTag) {
                break;
            } else {
                positionCount++;
            }
        }
        // If nothing matched, null is returned.
        return validTag ? views.get(positionCount) : null;

    }

}
