/*
 * A row for a multi-line list has text lines that can each have their own size, several prefix
 * images, a suffix image id, a background color and a checkbox state. setCheckboxState returns the
 * implementation type, so calls can be chained.
 */
package jp.Zenvidor.EventSound;

import android.graphics.drawable.Drawable;

public interface MultiLineListRow {


    int sieze();
    String getStr(int position);
    String getText(int position);
    float getTextSize(int position);
    Drawable getPrefixImageId();
    Drawable getMiniPrefixImage1Id();
    Drawable getMiniPrefixImage2Id();
    Drawable getMiniPrefixImage3Id();
    Drawable getMiniPrefixImage4Id();
    Integer getSuffixImageId();
    int getBackGroundColor();
    boolean getCheckboxState();
    MultiLineListRowImpl setCheckboxState(boolean state);

}
