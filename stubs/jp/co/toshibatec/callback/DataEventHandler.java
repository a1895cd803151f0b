// Stand-in for the RFID reader's SDK, written from MelnoNix's calls; not the maker's code. See README.md.
package jp.co.toshibatec.callback;

import java.util.HashMap;

import jp.co.toshibatec.model.TagPack;

/**
 * <pre>
 * 読み取ったタグ（EPCとTagPack）を返します。
 * </pre>
 */
public interface DataEventHandler {
	void onEvent(HashMap<String, TagPack> tagList);
}
