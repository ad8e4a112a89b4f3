/*
 * Drives the pexWindow service the way a page would, with the caller's sid as the first argument,
 * against a root WindowActivity ("root", index.html) opened before every test. Effects are read
 * back through loaded page URLs, started intents, view layouts, dialogs and toasts. The tests
 * treat the root page as sid 1 and expect later pages and popovers to be numbered 2, 3 and so on
 * in opening order, which is what loaded(n) and webView(n) refer to. Where an assertion reads
 * views, lifecycle state or dialogs after a service call, idle runs first so queued work has
 * finished.
 */
package com.dorvotra.powerapp.service;

import static com.dorvotra.powerapp.TestApp.idle;
import static com.dorvotra.powerapp.TestApp.loaded;
import static com.dorvotra.powerapp.TestApp.onBridge;
import static com.dorvotra.powerapp.TestApp.service;
import static com.dorvotra.powerapp.TestApp.webView;
import static com.dorvotra.powerapp.TestApp.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.dorvotra.csrcapp.R;
import com.dorvotra.powerapp.AppDefine;
import com.dorvotra.powerapp.AppTestRunner;
import com.dorvotra.powerapp.ExitTrap;
import com.dorvotra.powerapp.activity.WindowActivity;
import com.dorvotra.powerapp.core.WindowManager;
import com.lee.pullrefresh.ui.PullToRefreshWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The pexWindow jobs, called as a page calls them with its sid. */
@RunWith(AppTestRunner.class)
public class PowerWindowTest {
    /**
     * Kept beside the activity so tests can drive the root through pause, resume and destroy.
     */
    private ActivityController<WindowActivity> rootController;
    private WindowActivity root;
    private PowerWindow win;

    @Before
    public void openRoot() {
        // Runs before every test, so each test starts with the root page as sid 1.
        rootController = window("root", "index.html");
        root = rootController.get();
        win = service("pexWindow");
    }

    @Test
    public void rootWindowShowsItsPageAndTellsResumeAndPause() {
        // A relative URL is expected to load with BASE_PATH in front, while an absolute http URL
        // at the end of this test loads unchanged.
        assertEquals(AppDefine.BASE_PATH + "index.html", loaded(1));
        assertEquals(Color.parseColor("#1E5A9C"), root.getWindow().getStatusBarColor());
        // Three children right after setup; after two seconds of idling the layout is expected to
        // hold two.
        assertEquals(3, root.getmLayout().getChildCount());
        idle(2000);
        assertEquals("splash overlay stays", 2, root.getmLayout().getChildCount());
        // Each lifecycle step is expected to run its callback script in the root page.
        rootController.pause();
        assertEquals("javascript:window._PowerWindow.onPause()", loaded(1));
        rootController.resume();
        assertEquals("javascript:window._PowerWindow.onResume()", loaded(1));

        window("web", "http://127.0.0.1/page");
        assertEquals("http://127.0.0.1/page", loaded(2));
    }

    @Test
    public void pagesOpenCloseAndScriptWindows() {
        // open does not create the activity itself: the test reads the intent the root started and
        // builds the second window from it.
        win.open(1, "second", "second.html", 0, 0);
        idle(0);
        Intent intent = shadowOf(root).getNextStartedActivity();
        assertEquals("second", intent.getStringExtra(AppDefine.WINID));
        assertEquals("second.html", intent.getStringExtra(AppDefine.WINURL));
        // With the last two arguments 0, the enter transition is expected to be in_right.
        assertEquals(R.anim.in_right, shadowOf(root).getPendingTransitionEnterAnimationResourceId());

        ActivityController<WindowActivity> second = Robolectric.buildActivity(WindowActivity.class, intent).setup();
        // The 300 ms idle lets the new window's registration under "second" finish before
        // isWindowOpened is asked.
        idle(300);
        assertTrue(win.isWindowOpened(1, "second"));
        // The target is found by window name, and the second window's page is sid 2, so the script
        // appears in loaded(2).
        win.evaluateScript(1, "second", 0, "hello()");
        assertEquals("javascript:hello()", loaded(2));

        // A close request from the root page leaves the root running, while the same call from sid
        // 2 finishes that window.
        win.close(1, 0);
        assertFalse("root must not close", root.isFinishing());
        win.close(2, 0);
        assertTrue(second.get().isFinishing());
        // The name is reused before the old instance is destroyed. The old destroy must leave the
        // entry that now points to the reopened window, and only the reopened window's own destroy
        // removes it.
        ActivityController<WindowActivity> reopened = window("second", "second.html");
        second.destroy();
        assertTrue("the old window's destroy keeps the reopened one", win.isWindowOpened(1, "second"));
        reopened.destroy();
        assertFalse(win.isWindowOpened(1, "second"));

        // closeAll from the root finishes every other window and drops it from WindowManager, but
        // the root stays.
        WindowActivity third = window("third", "third.html").get();
        win.closeAll(1);
        assertTrue(third.isFinishing());
        assertFalse(root.isFinishing());
        assertNull(WindowManager.getInstance().getWindow("third"));
    }

    @Test
    public void popoversOpenMoveStackAndClose() {
        // Root opens popover "pop" at x 10, y 20, width 100, height 50. Its relative URL gets
        // BASE_PATH, and it becomes sid 2.
        win.openPopover(1, "pop", "", "pop.html", "", 10, 20, 100, 50, 0, 0);
        idle(200);
        WebView pop = root.getWebView("pop");
        assertEquals(AppDefine.BASE_PATH + "pop.html", loaded(2));
        assertEquals(Color.parseColor("#7bb0e8"), shadowOf(pop).getBackgroundColor());
        // Position and size sit on the pull layout wrapping the popover's webview, not on the
        // webview itself.
        View layout = root.getmMapWebView2PullLayout().get(pop);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) layout.getLayoutParams();
        assertEquals(10, lp.leftMargin);
        assertEquals(20, lp.topMargin);
        assertEquals(100, lp.width);
        assertEquals(50, lp.height);

        // Opened from sid 2, so its frame is offset by the caller's: left 10 + 1 = 11, top 20 + 2
        // = 22.
        win.openPopover(2, "inner", "", "http://127.0.0.1/inner", "", 1, 2, 30, 30, 0, 0);
        idle(200);
        WebView inner = root.getWebView("inner");
        lp = (RelativeLayout.LayoutParams) root.getmMapWebView2PullLayout().get(inner).getLayoutParams();
        assertEquals("offset by the caller's own position", 11, lp.leftMargin);
        assertEquals(22, lp.topMargin);
        assertEquals("http://127.0.0.1/inner", loaded(3));

        // Replaces the whole frame rather than adding to it: left becomes 5 and height 80.
        win.setPopoverFrame(1, "pop", 5, 6, 70, 80);
        idle(0);
        lp = (RelativeLayout.LayoutParams) layout.getLayoutParams();
        assertEquals(5, lp.leftMargin);
        assertEquals(80, lp.height);

        // Stacking is checked inside the layout's parent: bringToFront moves it to the last index,
        // and sendToBack moves it to index 0.
        ViewGroup layer = (ViewGroup) layout.getParent();
        win.bringToFront(2);
        idle(0);
        assertEquals(layer.getChildCount() - 1, layer.indexOfChild(layout));
        win.sendToBack(2);
        idle(0);
        assertEquals(0, layer.indexOfChild(layout));
        // Sent from the root's own page, sendToBack is expected to leave the root layout's child
        // count at 3.
        win.sendToBack(1);
        idle(0);
        assertEquals("the main page stays where it is", 3, root.getmLayout().getChildCount());
        // hide gives INVISIBLE, not GONE, so the popover keeps its space in the layer.
        win.hide(2);
        idle(0);
        assertEquals(View.INVISIBLE, layout.getVisibility());

        // An empty window name makes the lookup use the caller's own window, so "pop" is found in
        // the root.
        win.evaluatePopoverScript(1, "", "pop", "fromRoot()");
        assertEquals("javascript:fromRoot()", loaded(2));
        win.setFrameUrl(1, "root", "pop", "next.html");
        assertEquals(AppDefine.BASE_PATH + "next.html", loaded(2));

        // Closing removes the name, detaches the layout from its layer and destroys the webview,
        // so sid 2 no longer resolves.
        win.closePopover(1, "pop");
        idle(0);
        assertNull(root.getWebView("pop"));
        assertEquals(-1, layer.indexOfChild(layout));
        assertTrue("released", shadowOf(pop).wasDestroyCalled());
        assertNull("no service holds it", webView(2));
    }

    @Test
    public void unknownPopoverOrWindowIsLeftAlone() {
        // Each call names a window or popover that does not exist. The test expects nothing to
        // load, so the root's last URL is still index.html.
        win.evaluatePopoverScript(1, "", "nothing", "x()");
        win.setFrameUrl(1, "noWindow", "pop", "x.html");
        win.evaluateScript(1, "noWindow", 0, "x()");
        assertEquals(AppDefine.BASE_PATH + "index.html", loaded(1));
        // the task queue stays in step: an empty task and the next one each take their own map
        root.vpnLogout();
        // The popover name "root" resolves to the window's main page, which is sid 1.
        win.evaluatePopoverScript(1, "", "root", "after()");
        assertEquals("javascript:after()", loaded(1));
    }

    @Test
    public void frameHistoryIsAnsweredOnTheCallingThread() throws Exception {
        // The history is a, b, c with c current. Two steps back from c is a.
        WebView webView = webView(1);
        shadowOf(webView).pushEntryToHistory("file:///a.html");
        shadowOf(webView).pushEntryToHistory("file:///b.html");
        shadowOf(webView).pushEntryToHistory("file:///c.html");
        // The getters are expected to hand their answer back to the thread that calls them, so no
        // idle comes before these assertions. An unknown window answers "".
        assertEquals("file:///a.html", onBridge(() -> win.getFrameGoBack(1, "", "root", -2)));
        assertEquals("", onBridge(() -> win.getFrameGoBack(1, "none", "root", -1)));
        // After moving back two steps to a, one step forward reads b, and two steps forward
        // returns to c.
        win.frameGoBack(1, "", "root", -2);
        idle(0);
        assertEquals("file:///a.html", webView.copyBackForwardList().getCurrentItem().getUrl());
        assertEquals("file:///b.html", onBridge(() -> win.getFrameGoBack(1, "", "root", 1)));
        win.frameGoBack(1, "", "root", 2);
        idle(0);
        assertEquals("file:///c.html", webView.copyBackForwardList().getCurrentItem().getUrl());
        // The check is expected to agree with the webview's own canGoBackOrForward for the same
        // step count.
        assertEquals(webView.canGoBackOrForward(-1), onBridge(() -> win.checkFrameCanGoBack(1, "", "root", -1)));
    }

    @Test
    public void loadingToastHoldsTheWindowUntilItCloses() {
        // Type 1 with duration 0 shows the loading dialog with no timeout. While it shows, neither
        // close request finishes the root. Dismissing the dialog by its close button lets the
        // pending close run.
        win.toast(1, 1, "loading", 0);
        MyDialogView dialog = new MyDialogView();
        assertTrue(dialog.showing());
        assertEquals("loading", dialog.text());
        win.close(1, 0);
        root.close(0);
        assertFalse("closing waits for the toast", root.isFinishing());
        dialog.closeButton().performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(root.isFinishing());
    }

    @Test
    public void plainToastAndTimedLoadingToast() {
        // Type 0 gives a system toast. Type 1 with 500 ms shows the loading dialog, and after 500
        // ms of idling that dialog has gone.
        win.toast(1, 0, "plain", 1000);
        assertEquals("plain", ShadowToast.getTextOfLatestToast());
        win.toast(1, 1, "timed", 500);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        idle(500);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void httpPageLoadingShowsToastProgressAndReloadBar() {
        // The http page is sid 2, and its chrome client's progress drives the loading dialog, the
        // progress bar (child 0 of the webview) and the reload bar (child 1).
        WindowActivity web = window("web", "http://127.0.0.1/page").get();
        WebView webView = webView(2);
        android.webkit.WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        // At progress 0 the dialog appears after a second. At 40 the bar shows 40. At 100 the
        // dialog closes and the bar turns GONE.
        chrome.onProgressChanged(webView, 0);
        idle(1000);
        MyDialogView dialog = new MyDialogView();
        assertTrue(dialog.showing());
        chrome.onProgressChanged(webView, 40);
        android.widget.ProgressBar bar = (android.widget.ProgressBar) webView.getChildAt(0);
        assertEquals(40, bar.getProgress());
        chrome.onProgressChanged(webView, 100);
        assertFalse(dialog.showing());
        assertEquals(View.GONE, bar.getVisibility());
        chrome.onProgressChanged(webView, 0);
        idle(1000);
        dialog = new MyDialogView();
        assertTrue(dialog.showing());
        assertEquals(View.VISIBLE, bar.getVisibility());

        // Closing the dialog during a load adds the reload bar. txt_reload reloads the page's URL
        // and removes the bar; imageButton1 only removes the bar.
        dialog.closeButton().performClick();
        View reloadBar = webView.getChildAt(1);
        reloadBar.findViewById(R.id.txt_reload).performClick();
        assertEquals("http://127.0.0.1/page", loaded(2));
        assertEquals(1, webView.getChildCount());

        chrome.onProgressChanged(webView, 0);
        idle(1000);
        new MyDialogView().closeButton().performClick();
        webView.getChildAt(1).findViewById(R.id.imageButton1).performClick();
        assertEquals(1, webView.getChildCount());

        chrome.onProgressChanged(webView, 0);
        idle(1000);
        new MyDialogView().closeButton().performClick();
        // imageButton2 on the reload bar finishes the window.
        webView.getChildAt(1).findViewById(R.id.imageButton2).performClick();
        assertTrue(web.isFinishing());
    }

    @Test
    public void dialogsCallBackThePage() {
        // Three labels; the neutral button is expected to answer index 1 to the page.
        win.confirm(1, "title", "sure?", new String[] {"a", "b", "c"});
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertEquals("javascript:javascript:PowerWindow.cbConfirm(1);", loaded(1));

        // The month is 0-based and both fields are zero-padded: 2024, 0, 5 becomes '2024-01-05',
        // and 9, 7 becomes '09:07'.
        win.openDatePicker(1, 2024, 0, 5);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("javascript:javascript:PowerWindow.cbOpenDatePicker('2024-01-05');", loaded(1));

        win.openTimePicker(1, 9, 7);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("javascript:javascript:PowerWindow.cbOpenTimePicker('09:07');", loaded(1));

        // Records whether the JsResult listener ran, and the result it received.
        final boolean[] answer = new boolean[2];
        android.webkit.JsResult result = new android.webkit.JsResult(r -> {
            answer[0] = true;
            answer[1] = r.getResult();
        });
        WebView webView = webView(1);
        shadowOf(webView).getWebChromeClient().onJsConfirm(webView, "", "ok?", result);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertTrue(shadowOf(result).wasCancelled());
        shadowOf(webView).getWebChromeClient().onJsConfirm(webView, "", "ok?", result);
        ShadowDialog.getLatestDialog().onBackPressed();
        assertTrue("back leaves the confirm open until a button answers", ShadowDialog.getLatestDialog().isShowing());
        shadowOf(webView).getWebChromeClient().onJsAlert(webView, "", "note", result);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(answer[0]);
        assertTrue(answer[1]);
    }

    @Test
    public void pullAtTheTopAndBottomReachesThePageOncePerReset() {
        // Pulling is detected on the pull layout wrapping the root's webview.
        PullToRefreshWebView pull = root.getmMapWebView2PullLayout().get(webView(1));
        // "1" arms the pull from the top: dragging down from y 10 to 300 sends onPullScreen('1')
        // once.
        win.setEnablePullScreen(1, "1");
        drag(pull, 10, 300);
        assertEquals("javascript:javascript:window._PowerWindow.onPullScreen('1')", loaded(1));
        // marker shows whether a second drag reaches the page: if it did, marker would no longer
        // be the last URL.
        root.execScript(webView(1), "marker()");
        drag(pull, 10, 300);
        assertEquals("no second refresh before reset", "javascript:marker()", loaded(1));
        // resetPullState re-arms the pull, so the next drag calls the page again.
        win.resetPullState(1, "1");
        idle(0);
        drag(pull, 10, 300);
        assertEquals("javascript:javascript:window._PowerWindow.onPullScreen('1')", loaded(1));

        // "2" arms the pull from the bottom, reached by dragging up from y 300 to 10.
        win.setEnablePullScreen(1, "2");
        drag(pull, 300, 10);
        assertEquals("javascript:javascript:window._PowerWindow.onPullScreen('2')", loaded(1));
    }

    @Test
    public void reportedKeysGoToThePageAndBackExitsRootOnTheSecondPress() {
        // Key 1 is the menu key and 0 the back key. With back reported, the page gets the press
        // and the root does not finish.
        win.setReportKey(1, 1, 1);
        root.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertEquals("javascript:window._PowerWindow.onKeyPressed(1)", loaded(1));
        win.setReportKey(1, 0, 1);
        root.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("javascript:window._PowerWindow.onKeyPressed(0)", loaded(1));
        assertFalse(root.isFinishing());
        win.setReportKey(1, 0, 0);

        // With reporting off, the first back press on the root shows a toast. The second exits
        // with status 0, which ExitTrap captures, and finishes the root.
        root.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次返回退出系统", ShadowToast.getTextOfLatestToast());
        assertFalse(root.isFinishing());
        assertEquals(0, ExitTrap.statusOf(() -> root.onKeyDown(KeyEvent.KEYCODE_BACK,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))));
        assertTrue(root.isFinishing());

        WindowActivity other = window("other", "other.html").get();
        // A non-root window finishes on a single back press once both key down and key up are
        // dispatched.
        other.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        other.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(other.isFinishing());
    }

    /**
     * Presses at fromY, moves to toY 50 ms later and lifts 10 ms after that, all at x 10; idle
     * then runs whatever the gesture queued.
     */
    private static void drag(View view, float fromY, float toY) {
        long t = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 10, fromY, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_MOVE, 10, toY, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 60, android.view.MotionEvent.ACTION_UP, 10, toY, 0));
        idle(0);
    }

    /** The loading dialog on screen. */
    private static final class MyDialogView {
        /**
         * Captures the latest dialog when constructed, so tests build a new instance after each
         * new dialog appears.
         */
        private final android.app.Dialog dialog = ShadowDialog.getLatestDialog();

        boolean showing() {
            return dialog.isShowing();
        }

        String text() {
            // The loading text is read from loadingTv inside the dialog's own view tree.
            return ((android.widget.TextView) dialog.findViewById(R.id.loadingTv)).getText().toString();
        }

        View closeButton() {
            // imageButton1 is the dialog's close button.
            return dialog.findViewById(R.id.imageButton1);
        }
    }
}
