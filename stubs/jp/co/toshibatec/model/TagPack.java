// Stand-in for the RFID reader's SDK, written from MelnoNix's calls; not the maker's code. See README.md.
package jp.co.toshibatec.model;

import java.util.ArrayList;

/**
 * <pre>
 * 読み取った一枚のタグです。EPC、RSSIと拡張情報（通常の読取りではnull）を持ちます。
 * </pre>
 */
public class TagPack {

	private final String mTagID;
	private final int mTagRSSI;
	private final ArrayList<TagEX> mTagEXData;

	public TagPack(String tagID, int tagRSSI, ArrayList<TagEX> tagEXData) {
		mTagID = tagID;
		mTagRSSI = tagRSSI;
		mTagEXData = tagEXData;
	}

	public String getTagID() {
		return mTagID;
	}

	public int getTagRSSI() {
		return mTagRSSI;
	}

	public ArrayList<TagEX> getTagEXData() {
		return mTagEXData;
	}
}
