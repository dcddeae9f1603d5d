/*
 * Watches window-state changes from a fixed set of phone and messaging packages. When an
 * android.app.AlertDialog appears while pendingUssdRequest or Phone.pendingScreenLockRequest is
 * set, it forwards the dialog's text to the app as a local "USSD_RESPONSE" broadcast tagged with
 * Phone.pendingUssdRequestType, then tries to dismiss the dialog through closeDialog. The state it
 * shares with the rest of the app is static: the pending flags, Phone.lastUssdRequestTime and
 * pendingUssdRequestCount. A dialog with no pending flag that arrives within 15 seconds of the
 * last handled one is dismissed as well; a later one is only logged. onServiceConnected installs
 * the event filter in code and may open MainActivity.
 */
package com.cydanex.topup;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayList;
import java.util.List;

public class MyAccessibilityService extends AccessibilityService {
    static final String LOGTAG ="MyAccessibilityService";
    /**
     * Static so other classes can set it before dialing; together with
     * Phone.pendingScreenLockRequest it decides whether a dialog's text is forwarded. This class
     * reads it but never assigns it.
     */
    public static boolean pendingUssdRequest;
    /**
     * Decremented here only when a forwarded dialog is not closed by the id or label match in
     * closeDialog.
     */
    public static int pendingUssdRequestCount;
    public static final String CREDIT_BALANCE_REQUEST = "CREDIT_BALANCE_REQUEST";
    public final String PHONE_NUMBER_REQUEST = "PHONE_NUMBER_REQUEST";
    public static String usersPhoneNumber;

    /**
     * Keeps the last configuration passed to setNewServiceInfo.
     */
    private AccessibilityServiceInfo newServiceInfo;

    public MyAccessibilityService() {
        Log.i(LOGTAG, "MyAccessibilityService() super() called!");
    }

    /**
     * The info passed in replaces the whole configuration from onServiceConnected, including its
     * event type and package filter.
     */
    public void setNewServiceInfo(AccessibilityServiceInfo info){
        newServiceInfo = info;
        setServiceInfo(newServiceInfo);
    }
    public static void enableAccessibility() throws IllegalAccessException, InstantiationException {
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
    }


    /**
     * Only events whose class name is exactly android.app.AlertDialog are handled. Every other
     * window change from the filtered packages is logged and ignored.
     */
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        Log.i(LOGTAG, "ServiceInfo PackageNames: " + getPackageName());
        Log.i(LOGTAG, "Event time: "+event.getEventTime());
        Log.i(LOGTAG, "Event Package name: "+ event.getPackageName());
        Log.i(LOGTAG, "Event Class Name: "+event.getClassName());
        String eventMessage = "";
        if((event.getClassName().equals("android.app.AlertDialog"))) {
            // If the source node is null, the window can no longer be inspected, so nothing is
            // forwarded or closed.
            AccessibilityNodeInfo rowNode = event.getSource();
            if (rowNode != null) {
                Log.i(LOGTAG, "Source Package Name: " + rowNode.getPackageName());
                Log.i(LOGTAG, "Source Class Name: " + rowNode.getClassName());
                Log.i(LOGTAG, "Source Text: " + rowNode.getText());
                Log.i(LOGTAG, "Event Action: " + rowNode.getActions());
                Log.i(LOGTAG, "WindowId: " + rowNode.getWindowId());

                Log.i(LOGTAG, "pendingUssdRequest = " + pendingUssdRequest);
                Log.i(LOGTAG, "pendingScreenLockRequest = " + Phone.pendingScreenLockRequest);
                if(pendingUssdRequest || Phone.pendingScreenLockRequest) {
                    // The time is stamped before forwarding. Dialogs that arrive without a pending
                    // flag in the next 15 seconds are then measured against this moment.
                    Phone.lastUssdRequestTime = SystemClock.uptimeMillis();
                    // Only the first text entry of the event is forwarded; an event with none
                    // forwards an empty message.
                    if (! event.getText().isEmpty()) {
                        eventMessage = event.getText().get(0).toString();
                    }
                    Log.i(LOGTAG, "eventMessage = " + eventMessage);
                    // Send the eventMessage back to the Phone Class.
                    Intent localIntent =
                            new Intent("USSD_RESPONSE")
                                    // Puts the data into the Intent
                                    .putExtra("EVENT_MESSAGE", eventMessage);
                    // Stores the request type so that the  Phone class knows what to do with it.
                    localIntent.putExtra("REQUEST_TYPE", Phone.pendingUssdRequestType);
                    // Broadcasts the Intent to receivers in this app.
                    boolean localBroadCastSent = LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(localIntent);
                    // LocalBroadcastManager.sendBroadcast returns false when no receiver is
                    // registered for "USSD_RESPONSE", so the message is dropped but the dialog is
                    // still closed.
                    Log.i(LOGTAG, "LocalBroadcast sent: " + localBroadCastSent + ", with Intent: " + localIntent);

                    // Close the Dialog window now that its message has been passed on.
                    boolean closedResult = closeDialog(rowNode);
                    // A true result clears only the screen-lock flag and leaves pendingUssdRequest
                    // untouched. A false result, which includes the fallback click in closeDialog,
                    // keeps that flag and lowers the count instead.
                    if (closedResult == true) {
                        // Turn off the screen lock request flag once the dialog is closed.
                        Phone.pendingScreenLockRequest = false;
                    } else {
                        Log.i(LOGTAG, "pendingUssdRequest is now set to " + pendingUssdRequest + ". Dialog window should now be closed.");
                        Log.i(LOGTAG, "Pending USSD Request Count: " + String.valueOf(pendingUssdRequestCount));
                        pendingUssdRequestCount--;
                        Log.i(LOGTAG, "Pending USSD Request Count: " + String.valueOf(pendingUssdRequestCount));
                    }
                }
                else {
                    // A dialog appeared without a pending request.
                    long uptime = SystemClock.uptimeMillis();
                    // Both times come from uptimeMillis. For example, with the last stamp at
                    // 100000 and now 110000, timeLapsed is 10000, which is under 15000, so the
                    // dialog is closed. At 120000 it would be 20000, and the dialog would only be
                    // logged and left open.
                    long timeLapsed = uptime - Phone.lastUssdRequestTime;
                    Log.i(LOGTAG,"Time elapsed since last phone dialog: " + String.valueOf(timeLapsed));
                    if (timeLapsed < 15000 ) {
                        Log.w(LOGTAG, "Last phone dialog received less than 15 seconds ago. Assumed advertisement! Closing!");
                        closeDialog(rowNode);
                    } else {
                        // otherwise log the deltas
                        long uptimeMillis = SystemClock.uptimeMillis();
                        Log.v(LOGTAG, "uptimeMillis = " + uptimeMillis);
                        long userPresentTimeMillis = Phone.userPresentTime;
                        Log.v(LOGTAG, "userPresentTime = " + userPresentTimeMillis);
                        // This delta from Phone.userPresentTime is only logged and does not affect
                        // whether the dialog stays open.
                        long serviceDeltaTime = uptimeMillis - userPresentTimeMillis;
                        Log.v(LOGTAG, "userPresentElapsedTime = " + serviceDeltaTime);
                    }
                }
            }
        }
    } /*End If*/

    /**
     * onAccessibilityEvent(AccessibilityEvent event) helper method.
     * This method attempts to close a system dialog window in several ways.
     * First it checks for the dialog buttons by view id ('android:id/button2',
     * then 'android:id/button1'), and then finally checks the text of all
     * child buttons for OK or Cancel.  If it finds the button it is looking
     * for it clicks it.  Otherwise it clicks the first child button, if any.
     */
    private boolean closeDialog(AccessibilityNodeInfo rowNode){
        // rowNode is recycled on every return path, including after a caught exception, so callers
        // must not use it after this call.
        Log.i(LOGTAG, "closeDialog()");
        int childCount;
        try {
            // button2 is checked before button1, so on a standard AlertDialog the negative button
            // is preferred over the positive one. Each id is searched twice: once to test for it
            // and once to click it.
            if (rowNode.findAccessibilityNodeInfosByViewId("android:id/button2").isEmpty() == false) {
                rowNode.findAccessibilityNodeInfosByViewId("android:id/button2").get(0).performAction(AccessibilityNodeInfo.ACTION_CLICK);
                Log.i(LOGTAG, "Button with ViewId 'android:id/button2' has been found and closed the dialog.");
                rowNode.recycle();
                return true;
            } else if (rowNode.findAccessibilityNodeInfosByViewId("android:id/button1").isEmpty() == false) {
                rowNode.findAccessibilityNodeInfosByViewId("android:id/button1").get(0).performAction(AccessibilityNodeInfo.ACTION_CLICK);
                Log.i(LOGTAG, "Button with ViewId 'android:id/button1' has been found and closed the dialog.");
                rowNode.recycle();
                return true;
            }
            else {
                // Only direct children are scanned, not deeper descendants.
                childCount = rowNode.getChildCount();
                List<Integer> buttonList = new ArrayList<Integer>();
                // Holds a snapshot of one child's class, text, clickability and view id. It is
                // filled per index in the loop below.
                class NodeInfo {
                    private int index;
                    private String className;
                    private String text;
                    private boolean clickable;
                    private String viewId;

                    public int getIndex() {
                        return index;
                    }

                    public void setIndex(int index) {
                        this.index = index;
                    }

                    public String getClassName() {
                        return className;
                    }

                    public void setClassName(String className) {
                        this.className = className;
                    }

                    public String getText() {
                        return text;
                    }

                    public void setText(String text) {
                        this.text = text;
                    }

                    public boolean isClickable() {
                        return clickable;
                    }

                    public void setClickable(boolean clickable) {
                        this.clickable = clickable;
                    }

                    public String getViewId() {
                        return viewId;
                    }

                    public void setViewId(String viewId) {
                        this.viewId = viewId;
                    }
                }
                ;
                List<NodeInfo> nodeInfosList = new ArrayList<NodeInfo>();

                Log.i(LOGTAG, "Accessibility child node count: " + childCount);
                for (int i = 0; i < childCount; i++) {
                    try {
                        NodeInfo nodeInfo = new NodeInfo();
                        nodeInfo.setIndex(i);
                        nodeInfo.setClassName(rowNode.getChild(i).getClassName().toString());
                        // A child whose class name or text is null throws here. The catch skips
                        // its snapshot, but the logging and button checks below still run for that
                        // index.
                        nodeInfo.setText(rowNode.getChild(i).getText().toString());
                        nodeInfo.setClickable(rowNode.getChild(i).isClickable());
                        nodeInfo.setViewId(rowNode.getChild(i).getViewIdResourceName());

                        nodeInfosList.add(i, nodeInfo);
                    } catch (NullPointerException e) {
                        Log.e(LOGTAG, "Something is null!!");
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Log.v(LOGTAG, "Child Node: " + i + ", ClassName: " + rowNode.getChild(i).getClassName());
                    Log.v(LOGTAG, "Child Node: " + i + ", Text: " + rowNode.getChild(i).getText());
                    Log.v(LOGTAG, "Child Node: " + i + ", ViewIdResourceName: " + rowNode.getChild(i).getViewIdResourceName());
                    Log.v(LOGTAG, "Child Node: " + i + ", isClickable: " + rowNode.getChild(i).isClickable());

                    // Each Button index is recorded before its label is tested, so the fallback
                    // below can still click it. Label matching is exact and case-sensitive. For
                    // example, with children [TextView, Button "Cancel", Button "OK"], index 1
                    // matches "Cancel" first and is clicked.
                    if (rowNode.getChild(i).getClassName().equals("android.widget.Button")) {
                        buttonList.add(i);
                        if (rowNode.getChild(i).getText().equals("OK")) {
                            Log.i(LOGTAG, "Found a button labeled OK.");
                            /*Click the OK button because it was found*/
                            rowNode.getChild(i).performAction(AccessibilityNodeInfo.ACTION_CLICK);
                            rowNode.recycle();
                            Log.i(LOGTAG, "pendingUssdRequest is now set to " + pendingUssdRequest + ". Dialog window should now be closed.");
                            return true;
                        } else if (rowNode.getChild(i).getText().equals("Cancel")) {
                            Log.i(LOGTAG, "Found a button labeled Cancel.");
                            /*Click the Cancel button because it was found*/
                            rowNode.getChild(i).performAction(AccessibilityNodeInfo.ACTION_CLICK);
                            rowNode.recycle();
                            Log.i(LOGTAG, "pendingUssdRequest is now set to " + pendingUssdRequest + ". Dialog window should now be closed.");
                            return true;
                        }
                    }
                }
                // The fallback clicks the first Button child found, but the method still returns
                // false, so the caller treats the dialog as not closed.
                if (buttonList.isEmpty() == false) {
                    rowNode.getChild(buttonList.get(0)).performAction(AccessibilityNodeInfo.ACTION_CLICK);
                }
            }
        } catch (Exception e){
            // Any exception, such as a child node that has disappeared, ends the search, and the
            // method falls through to recycle and return false.
            e.printStackTrace();
        }
        rowNode.recycle();
        return false;
    } /*End closeDialog method*/

    @Override
    public void onInterrupt() {
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        Log.i(LOGTAG, "OnServiceConnected");
            AccessibilityServiceInfo asi = new AccessibilityServiceInfo();

        // Only window-state changes are delivered, which is when a dialog window opens.
        asi.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
        asi.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        // FLAG_REPORT_VIEW_IDS makes view id names available, which closeDialog needs to find
        // android:id/button1 and button2.
        asi.flags = AccessibilityServiceInfo.FLAG_REPORT_VIEW_IDS;
        // Events of the same type are batched and delivered at most once per 100 ms.
        asi.notificationTimeout = 100;
        // Limit the packages this service listens to.
        asi.packageNames = new String[] {"com.android.phone", "com.android.mms", "com.google.android.apps.messaging", "com.google.android.talk"};

        setServiceInfo(asi);
        long uptimeMillis = SystemClock.uptimeMillis();
        Log.i(LOGTAG, "OnServiceConnected()"+", Uptime = " + String.valueOf(uptimeMillis));
        // Start MainActivity if the device has been up for more than 100 seconds
        if(uptimeMillis > 100000) {
            Intent intent = new Intent(this, MainActivity.class);
            // NEW_TASK is required to start an activity from a service context. CLEAR_TASK
            // together with CLEAR_TOP starts MainActivity in a fresh task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }
}
