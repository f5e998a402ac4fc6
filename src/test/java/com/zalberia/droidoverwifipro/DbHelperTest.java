/*
 * Checks DbHelper's ordering and persistence under Robolectric, using log and bookmark rows
 * inserted in the order a, b, c.
 */
package com.zalberia.droidoverwifipro;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DbHelperTest {

	@Test
	public void lastLogItemsAreTheNewestInOrderAndBookmarksNewestFirst() {
		// Set before DbHelper is built, since the helper is constructed without a context
		// argument.
		DoWService.context = RuntimeEnvironment.getApplication();
		DbHelper db = new DbHelper();
		for (String path : new String[] { "a", "b", "c" }) {
			DbLogItem item = new DbLogItem();
			item.type = "download";
			item.before = path;
			db.insertLogItem(item);
			DbBookmarkItem bookmark = new DbBookmarkItem();
			bookmark.url = path;
			db.insertBookmarkItem(bookmark);
		}
		List<DbLogItem> last = db.getLastLogItems(2);
		assertEquals(2, last.size());
		// The newest two rows come back oldest first: b, then c.
		assertEquals("b", last.get(0).before);
		assertEquals("c", last.get(1).before);
		// A negative count gives an empty list.
		assertEquals(0, db.getLastLogItems(-1).size());
		// Bookmarks come back newest first.
		assertEquals("c", db.getAllBookmarkItems().get(0).url);
		assertEquals(3, db.getAllBookmarkItems().size());
		// After the stored schema version is changed and the helper reopened, all three bookmarks
		// must survive.
		db.getWritableDatabase().setVersion(17);
		db.close();
		assertEquals(3, new DbHelper().getAllBookmarkItems().size());
	}
}
