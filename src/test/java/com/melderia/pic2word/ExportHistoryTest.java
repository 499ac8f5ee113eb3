/*
 * Robolectric tests for what follows recognition: correcting card text, exporting through the
 * export popup as a txt file, a docx file, the clipboard or a share intent, and the HistoryVO
 * records that exports write to the default Realm. The history tab is tested for paging, pull-down
 * refresh, selection and deletion, and a record's menu for copy, export, share and reopening in
 * the Recognize tab. Every test starts with an empty HistoryVO table. The helpers read the
 * exported path from the latest toast, wait for the Realm writes with waitFor, and address list
 * rows after the XListView header at position 0.
 */
package com.melderia.pic2word;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.melderia.pic2word.activity.IndexActivity;
import com.melderia.pic2word.domain.HistoryVO;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import me.maxwin.view.XListView;

import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Correcting cards, export, the history list and the record menu. */
public class ExportHistoryTest extends AppTestBase {

    @Before
    public void emptyHistory() {
        // Clears every HistoryVO before each test, so counts such as history().size() == 2 include
        // only this test's exports.
        Realm.getDefaultInstance().where(HistoryVO.class).findAll().deleteAllFromRealm();
    }

    private static RealmResults<HistoryVO> history() {
        // Sorting by batSort ascending puts the first card of a batch at index 0.
        return Realm.getDefaultInstance().where(HistoryVO.class).findAll().sort("batSort", Sort.ASCENDING);
    }

    /** Opens the export popup and presses one of its buttons. */
    private static void exportWith(IndexActivity index, int button) {
        click(index.findViewById(R.id.btnExp));
        PopupWindow popup = shadowOf(index.getApplication()).getLatestPopupWindow();
        // The popup must be showing after the export button is pressed, and every button it offers
        // must close it.
        assertTrue(popup.isShowing());
        click(popup.getContentView().findViewById(button));
        assertFalse(popup.isShowing());
    }

    private static String exportedPath() {
        // The toast holds a fixed prefix followed by the written path. An unmerged export joins
        // several paths with ';'. The assertion message is the toast itself, so a failure shows
        // what appeared instead.
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.startsWith("导出成功："));
        return toast.substring("导出成功：".length());
    }

    private static String read(String path) throws Exception {
        // Decodes the whole file as UTF-8, so line endings such as CRLF are kept for exact
        // comparisons.
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void correctAndExportMergedAsTxtAndDocx() throws Exception {
        // Each test signs in with its own mobile, so lastCode cannot pick up a code logged by an
        // earlier test on the shared service.
        IndexActivity index = openRecognize("1", "13200000001");
        // With no card yet, export only shows the msg_has_not_reg toast.
        click(index.findViewById(R.id.btnExp));
        assertEquals("nothing recognized", index.getString(R.string.msg_has_not_reg), ShadowToast.getTextOfLatestToast());

        // With a single file no merge dialog appears, so the false flag is never used here.
        recognizeSeveral(index, false, picture("invoice.png"));
        assertTrue(cardText(index, 0).contains("INVOICE 2026"));
        recognizeSeveral(index, true, picture("hello.png"), picture("invoice.png"));
        assertTrue(cardText(index, 1).contains("INVOICE 2026"));
        EditText first = card(index, 0).findViewById(R.id.text);
        // This edit to card 0 is the correction the exports below must include.
        first.setText("HELLO READER\r\n");
        assertEquals("one watcher however often the card was bound", 1, shadowOf(first).getWatchers().size());

        exportWith(index, R.id.btn_exp_txt);
        String txt = exportedPath();
        // The txt file is written under appfiles/doc in external storage.
        assertTrue(txt.startsWith(new File(Environment.getExternalStorageDirectory(), "appfiles/doc").getPath()));
        String text = read(txt);
        // Cards are joined in order, with card 0's corrected text first and each part ending in
        // CRLF.
        assertTrue(text, text.startsWith("HELLO READER\r\nINVOICE 2026\r\n"));
        // History rows appear only after asynchronous work, so the test waits for both cards'
        // records.
        waitFor(() -> history().size() == 2);
        // A merged export stores both cards under one batch id, and batSort counts cards from 1,
        // so the second record has 2 and the first keeps the corrected text.
        assertEquals("one batch", 1, history().stream().map(HistoryVO::getBatchId).distinct().count());
        assertEquals(2, history().get(1).getBatSort());
        assertEquals("HELLO READER\r\n", history().get(0).getText());

        // The docx export adds two more records, giving the four awaited below.
        exportWith(index, R.id.btn_exp_docx);
        try (XWPFDocument docx = new XWPFDocument(new FileInputStream(exportedPath()))) {
            String docText = new XWPFWordExtractor(docx).getText();
            assertTrue(docText, docText.contains("HELLO READER") && docText.contains("TOTAL 480"));
        }
        waitFor(() -> history().size() == 4);

        // The clipboard and the share intent carry exactly the text written to the txt file.
        exportWith(index, R.id.btn_exp_clipboard);
        ClipboardManager clipboard = (ClipboardManager) index.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        exportWith(index, R.id.btn_share_txt);
        // Other intents may have started earlier, so nextStartedOf skips to the first one with the
        // SEND action.
        Intent share = nextStartedOf(Intent.ACTION_SEND);
        assertEquals(text, share.getStringExtra(Intent.EXTRA_TEXT));
        // Cancelling exports nothing, so the count stays at four.
        exportWith(index, R.id.btn_pop_cancel);
        assertEquals(4, history().size());
    }

    private Intent nextStartedOf(String action) {
        // Consumes started intents until one has the action. Returns null once the queue is empty,
        // so the caller then gets a NullPointerException.
        Intent intent = nextStarted();
        while (intent != null && !action.equals(intent.getAction())) {
            intent = nextStarted();
        }
        return intent;
    }

    @Test
    public void exportNotMergedWritesAFilePerCard() throws Exception {
        IndexActivity index = openRecognize("1", "13200000002");
        // Merge is declined, so each picture stays its own card and batch.
        recognizeSeveral(index, false, picture("hello.png"), picture("invoice.png"));
        String second = cardText(index, 1);
        String first = cardText(index, 0);
        exportWith(index, R.id.btn_exp_txt);
        // An unmerged export writes one file per card, with the paths joined by ';' in card order.
        String[] paths = exportedPath().split(";");
        assertEquals(2, paths.length);
        assertEquals(first, read(paths[0]));
        assertEquals(second, read(paths[1]));
        waitFor(() -> history().size() == 2);
        // Each card gets its own batch, so every record has batSort 1.
        assertEquals("a batch per card", 2, history().stream().map(HistoryVO::getBatchId).distinct().count());
        assertTrue(history().stream().allMatch(h -> h.getBatSort() == 1));
    }

    @Test
    public void aFailedPictureIsLeftOutOfHistory() throws Exception {
        IndexActivity index = openRecognize("1", "13200000005");
        File broken = new File(Environment.getExternalStorageDirectory(), "broken.png");
        // Starts from a valid invoice.png copy and saves the altered bytes as a separate
        // broken.png.
        byte[] png = Files.readAllBytes(picture("invoice.png").toPath());
        png[png.length - 13] ^= 1; // the image data's checksum: shown here, refused by tesseract
        Files.write(broken.toPath(), png);
        File hello = picture("hello.png");
        recognizeSeveral(index, false, hello, broken);
        // Card 1, for the broken picture, shows its error view once its progress is hidden.
        assertEquals(View.VISIBLE, card(index, 1).findViewById(R.id.error).getVisibility());
        exportWith(index, R.id.btn_exp_txt);
        // Only waits for some history to exist; the list below checks that there is just one row.
        waitFor(() -> history().size() > 0);
        click(index.findViewById(R.id.tab_history));
        XListView list = index.findViewById(R.id.xListView);
        // Only the readable picture has a record. Item 0 is the list header, so item 1 is the
        // first record.
        assertEquals(1, rows(list));
        assertEquals(hello.getPath(), ((HistoryVO) list.getAdapter().getItem(1)).getPicPath());
    }

    private static int rows(XListView list) {
        // Record rows are the adapter count without header and footer views. For example, 1
        // header, 10 records and 1 footer give 12 - 1 - 1 = 10.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    private static String rightTitleOf(IndexActivity index) {
        return rightTitle(index.findViewById(R.id.layout_title)).getText().toString();
    }

    /** The row view of the list position, scrolled into view. */
    private static View row(XListView list, int position) {
        // setSelection scrolls the position into view. Once it is visible, the child index is the
        // position minus the first visible position: position 5 with first visible 3 is child 2.
        list.setSelection(position);
        waitFor(() -> list.getFirstVisiblePosition() <= position && position <= list.getLastVisiblePosition());
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    @Test
    public void historyPagesRefreshesSelectsAndDeletes() throws Exception {
        // Signs in without recognizing anything. The history is filled directly in Realm instead.
        signIn("13200000003");
        String pic = picture("hello.png").getPath();
        List<HistoryVO> records = new java.util.ArrayList<>();
        // Twelve records with distinct ids and batches and create times one second apart, so
        // newest-first order is strict: record 11 first, record 0 last.
        for (int i = 0; i < 12; i++) {
            HistoryVO vo = new HistoryVO();
            vo.setId("id" + i);
            vo.setBatchId("batch" + i);
            vo.setPicPath(pic);
            vo.setText("record " + i);
            vo.setCreateTime(new Date(1700000000000L + i * 1000L));
            records.add(vo);
        }
        Realm.getDefaultInstance().insertOrUpdate(records);
        IndexActivity index = launch(IndexActivity.class);
        click(index.findViewById(R.id.tab_history));
        XListView list = index.findViewById(R.id.xListView);
        // Only the first page of ten out of twelve is loaded.
        assertEquals(10, rows(list));
        assertEquals("newest first", "record 11", ((HistoryVO) list.getAdapter().getItem(1)).getText());

        // Scrolls to the last record row so the footer gets laid out, then clicks the last child,
        // which is taken to be the load-more footer.
        row(list, list.getCount() - 2);
        click(list.getChildAt(list.getChildCount() - 1));
        // The second page brings in the remaining two. Position 12 is the oldest record, since
        // position 0 is the header.
        assertEquals("load more", 12, rows(list));
        assertEquals("record 0", ((HistoryVO) list.getAdapter().getItem(12)).getText());
        // Scrolls up by half heights until the first child sits at the very top, so the drag below
        // starts from the top of the list.
        while (list.getFirstVisiblePosition() > 0 || list.getChildAt(0).getTop() < 0) {
            list.scrollListBy(-list.getHeight() / 2);
        }
        View top = list.getChildAt(0);
        // Pressing at y 10 and releasing three row heights lower is a pull-down gesture. It
        // reloads the list back to its first page of ten.
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 50, 10, 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 50, android.view.MotionEvent.ACTION_UP, 50, 10 + top.getHeight() * 3, 0));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("refreshed", 10, rows(list));

        // A long press on position 2 (record 10) enters selection mode with one record selected
        // and the bottom buttons shown.
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, 2), 2, 2);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, index.findViewById(R.id.bottom_button).getVisibility());
        assertEquals("删除（1）项", rightTitleOf(index));
        // Select-all counts the ten loaded rows. Inverting after that selects none, so the title
        // loses its count.
        click(index.findViewById(R.id.operate_select));
        assertEquals("删除（10）项", rightTitleOf(index));
        click(index.findViewById(R.id.invert_select));
        assertEquals("删除", rightTitleOf(index));
        // Selects positions 1 and 3, which are records 11 and 9.
        list.performItemClick(row(list, 1), 1, 1);
        list.performItemClick(row(list, 3), 3, 3);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("删除（2）项", rightTitleOf(index));

        // Deletes the two selected records after confirming: eight rows stay, and Realm keeps ten
        // of the twelve, without id11 and id9.
        click(rightTitle(index.findViewById(R.id.layout_title)));
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(8, rows(list));
        waitFor(() -> history().size() == 10);
        assertTrue(history().stream().noneMatch(h -> h.getId().equals("id11") || h.getId().equals("id9")));
        // Cancelling leaves selection mode and hides the bottom buttons.
        click(index.findViewById(R.id.operate_cancel));
        assertEquals(View.GONE, index.findViewById(R.id.bottom_button).getVisibility());
    }

    /** Presses the item of the record's menu, opened from the row's menu icon. */
    private static void menu(IndexActivity index, int item) {
        XListView list = index.findViewById(R.id.xListView);
        // Always opens the menu of the first record row, just after the header.
        click(row(list, 1).findViewById(R.id.operates));
        PopupWindow popup = shadowOf(index.getApplication()).getLatestPopupWindow();
        // The menu's ListView is found by searching the popup's content view, whatever its layout.
        ListView items = findList(popup.getContentView());
        // performItemClick needs the item's view, so all menu items are assumed to be laid out,
        // with no scrolling in the popup.
        items.performItemClick(items.getChildAt(item), item, item);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static ListView findList(View view) {
        // Depth-first search that returns the first ListView found, or null if the tree has none.
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void recordMenuCopiesExportsSharesAndEdits() throws Exception {
        IndexActivity index = openRecognize("1", "13200000004");
        recognizeSeveral(index, true, picture("hello.png"), picture("invoice.png"));
        String second = cardText(index, 1);
        // A merged export of both cards makes the record's text card 0 followed by card 1, and the
        // menu items act on that joined text.
        String whole = cardText(index, 0) + second;
        exportWith(index, R.id.btn_exp_txt);
        waitFor(() -> history().size() == 2);
        List<String> ids = history().stream().map(HistoryVO::getId).collect(Collectors.toList());

        click(index.findViewById(R.id.tab_history));
        // Item 1 copies the text and shows msg_copy_succ. Item 2 exports it to a file, and item 3
        // shares it.
        menu(index, 1);
        ClipboardManager clipboard = (ClipboardManager) index.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(whole, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(index.getString(R.string.msg_copy_succ), ShadowToast.getTextOfLatestToast());
        menu(index, 2);
        assertEquals(whole, read(exportedPath()));
        menu(index, 3);
        assertEquals(whole, nextStartedOf(Intent.ACTION_SEND).getStringExtra(Intent.EXTRA_TEXT));

        // Item 0 reopens the batch in RecognizeFragment, rebuilding its cards from the history.
        menu(index, 0);
        assertTrue(index.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                instanceof com.melderia.pic2word.fragmemt.RecognizeFragment);
        assertEquals(second, cardText(index, 1));
        ((EditText) card(index, 0).findViewById(R.id.text)).setText("HELLO AGAIN\r\n");
        exportWith(index, R.id.btn_exp_txt);
        assertEquals("HELLO AGAIN\r\n" + second, read(exportedPath()));
        waitFor(() -> "HELLO AGAIN\r\n".equals(history().get(0).getText()));
        // The same ids in the same order show that no new records were added.
        assertEquals("batch overwritten", ids, history().stream().map(HistoryVO::getId).collect(Collectors.toList()));
    }
}
