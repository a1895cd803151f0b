// Stand-in for the RFID reader's SDK, written from MelnoNix's calls; not the maker's code. See README.md.
package jp.co.toshibatec.model;

/**
 * <pre>
 * タグの拡張情報です。パワー自動調整付き逐次読取りで読み取ったときのファームウェアのパワーを持ちます。
 * </pre>
 */
public class TagEX {

	private final int mTagPower;

	public TagEX(int tagPower) {
		mTagPower = tagPower;
	}

	public int getTagPower() {
		return mTagPower;
	}
}
