/*
 * Robolectric tests for CollectionActivity, the favourites list. setUp puts three rows into the
 * collection table the same way the main screen's collect action does. open() builds the screen
 * and waits until its adapter holds all three. tapText opens a row's menu by tapping that row's
 * text. The tests check that deleting removes only the chosen row, that the menu depends on the
 * row's language, and that the clean button empties the list once confirmed.
 */
package com.pririto.trans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.translate.xuedianba.R;
import android.widget.ListView;

import com.pririto.trans.db.ChatRecordDbAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CollectionActivityTest {

    private ChatRecordDbAdapter db;

    @Before
    public void setUp() {
        TestApp.agree();
        db = new ChatRecordDbAdapter(RuntimeEnvironment.getApplication(), "collection");
        // as MainActivity.favoriteEntity stores a spoken line and its translation
        db.add("我", "en_us", "good morning", 0, "2024-01-01 10:00:00");
        // The rows are added in this order, and the tests expect positions 0, 1 and 2 to follow
        // it: "good morning", "早上好", "谢谢".
        db.add("中文", "zh", "早上好", 1, "2024-01-01 10:00:01");
        db.add("我", "mandarin", "谢谢", 0, "2024-01-01 10:00:02");
    }

    private static CollectionActivity open() {
        CollectionActivity activity = Robolectric.buildActivity(CollectionActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listview);
        // The list is filled in the background, so open() returns only once all three seeded rows
        // are shown.
        TestApp.waitFor(() -> list.getAdapter().getCount() == 3);
        return activity;
    }

    /** Taps the text of a row and returns the menu it offers. */
    private static AlertDialog tapText(CollectionActivity activity, int position) {
        ListView list = activity.findViewById(R.id.listview);
        // getView with no view to reuse builds position's row afresh. Tapping its text view opens
        // the same menu a tap on screen would.
        list.getAdapter().getView(position, null, list).findViewById(R.id.tv_chatcontent).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static List<String> items(AlertDialog dialog) {
        List<String> items = new ArrayList<>();
        // The dialog's labels are CharSequences, so they are turned into Strings to compare with
        // literals.
        for (CharSequence item : shadowOf(dialog).getItems()) {
            items.add(item.toString());
        }
        return items;
    }

    private List<String> stored() {
        List<String> messages = new ArrayList<>();
        for (ChatMsgEntity entity : db.getAll()) {
            messages.add(entity.getMessage());
        }
        return messages;
    }

    @Test
    public void deleteRemovesExactlyTheChosenRow() {
        CollectionActivity activity = open();
        AlertDialog menu = tapText(activity, 1);
        // Finding the delete item by its label keeps this test working if the menu is reordered.
        shadowOf(menu).clickOnItem(items(menu).indexOf("删除"));

        assertEquals("已删除", ShadowToast.getTextOfLatestToast());
        // Deleting position 1 removes only the middle row. The rows before and after it stay in
        // order.
        assertEquals(Arrays.asList("good morning", "谢谢"), stored());
        ListView list = activity.findViewById(R.id.listview);
        assertEquals(2, list.getAdapter().getCount());
        // The adapter's item 1 is now what was item 2, so the list was rebuilt, not just shortened
        // in the database.
        assertEquals("谢谢", ((ChatMsgEntity) list.getAdapter().getItem(1)).getMessage());
    }

    @Test
    public void menuOffersSlowReadingForEnglishAndDialectsForChinese() {
        CollectionActivity activity = open();
        // Row 0 (en_us) offers slow reading at index 3, and row 2 (mandarin) offers dialect
        // reading there instead. Both menus keep the other four items.
        assertEquals(Arrays.asList("复制", "分享", "发送文本", "慢速朗读", "删除"), items(tapText(activity, 0)));
        assertEquals(Arrays.asList("复制", "分享", "发送文本", "方言朗读", "删除"), items(tapText(activity, 2)));
    }

    @Test
    public void cleanAsksThenEmptiesTheList() {
        CollectionActivity activity = open();
        activity.findViewById(R.id.btn_clean).performClick();
        // The positive button confirms the clean. Idling runs the work it posts before the list is
        // checked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(stored().isEmpty());
        assertEquals(0, ((ListView) activity.findViewById(R.id.listview)).getAdapter().getCount());
    }
}
