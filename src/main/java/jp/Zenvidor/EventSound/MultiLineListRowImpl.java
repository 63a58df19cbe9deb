/*
 * Builds a list row through chained calls that each return the same instance, then hands the
 * stored values back through the MultiLineListRow getters that MultiLineListRowAdapter reads when
 * it draws the row. Text lines and their sizes go into two lists that are appended together, so
 * index i of one always matches index i of the other.
 */
package jp.Zenvidor.EventSound;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * A list row built by chained calls: text lines with their sizes, extra strings that the screens
 * keep with the row (such as a stored index), a checkbox state and a background colour.
 */
public class MultiLineListRowImpl implements MultiLineListRow {

	/**
	 * Size used by the one-argument addText, so a row built only that way shows every line at 14.
	 */
	private static final int DEFAULT_TEXT_SIZE = 14;

	/**
	 * texts and textSizes grow only together in addText, so both hold the same count and sieze
	 * bounds indexes into either.
	 */
	private List<String> texts = new ArrayList<String>();
	private List<Integer> textSizes = new ArrayList<Integer>();
	/**
	 * Kept apart from the shown lines: sieze does not count these, and getStr throws for an index
	 * never added.
	 */
	private List<String> strs = new ArrayList<String>();
	private boolean checkboxState = false;
	/**
	 * Zero until set, which as an Android colour int is fully transparent.
	 */
	private int backGroundColor = 0;

	public static MultiLineListRowImpl create() {
		return new MultiLineListRowImpl();
	}

	public MultiLineListRowImpl addText(String text, int size) {
		texts.add(text);
		textSizes.add(size);
		return this;
	}

	public MultiLineListRowImpl addText(String text) {
		return addText(text, DEFAULT_TEXT_SIZE);
	}

	public MultiLineListRowImpl addStr(String str) {
		strs.add(str);
		return this;
	}

	public MultiLineListRowImpl setCheckboxState(boolean state) {
		checkboxState = state;
		return this;
	}

	public MultiLineListRowImpl setBackGroundColor(int color) {
		backGroundColor = color;
		return this;
	}

	public int sieze() {
		return texts.size();
	}

	public String getStr(int position) {
		return strs.get(position);
	}

	public String getText(int position) {
		return texts.get(position);
	}

	/**
	 * The stored Integer is unboxed and widened, so a size of 14 comes back as 14.0f.
	 */
	public float getTextSize(int position) {
		return textSizes.get(position);
	}

	/**
	 * Each image getter returns null, so this row type carries no images.
	 */
	public Drawable getPrefixImageId() {
		return null;
	}

	public Drawable getMiniPrefixImage1Id() {
		return null;
	}

	public Drawable getMiniPrefixImage2Id() {
		return null;
	}

	public Drawable getMiniPrefixImage3Id() {
		return null;
	}

	public Drawable getMiniPrefixImage4Id() {
		return null;
	}

	public Integer getSuffixImageId() {
		return null;
	}

	public int getBackGroundColor() {
		return backGroundColor;
	}

	public boolean getCheckboxState() {
		return checkboxState;
	}
}
