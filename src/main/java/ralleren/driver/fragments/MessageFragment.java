/*
 * Keeps one message list that its adapter shares. onCreateView asks the back office for the
 * history and the canned messages, and callbackResponseReceived fills the list, refills the shared
 * canned list or appends an incoming message. A sent message goes through the dispatch service's
 * messenger and is shown only after the hand-off succeeds. The static isVisible flag and the
 * unread counters follow the pager: a tab that is both resumed and current marks every message
 * seen.
 */
package ralleren.driver.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import ralleren.driver.MainActivity;
import ralleren.driver.R;
import ralleren.driver.adapters.MessageAdapter;
import ralleren.driver.classes.BroadcastMessage;
import ralleren.driver.classes.DispatcherMessage;
import ralleren.driver.classes.DriverMessage;
import ralleren.driver.common.AppSharedPreferences;
import ralleren.driver.common.LocalExceptions;
import ralleren.driver.common.StaticClasses;
import ralleren.driver.common.StaticDeclarations;
import ralleren.driver.common.StaticFunctions;
import ralleren.driver.interfaces.CallbackResponseListener;
import ralleren.driver.interfaces.ExceptionListener;
import ralleren.driver.services.MiniAVLService;
import ralleren.driver.utils.network.HttpVolleyRequests;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The messages tab: the conversation between the driver and the dispatcher, loaded from the back
 * office's message history, with a text field to send a message through the dispatch service and
 * the company's canned messages to pick from. Messages from the dispatcher are added as they come.
 */
public class MessageFragment extends Fragment implements View.OnClickListener, CallbackResponseListener, ExceptionListener {

    public interface OnMessageFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /** True while the messages tab is the one the driver sees. */
    public static boolean isVisible = false;

    /**
     * The adapter holds this same list object, so each add or clear here needs a notify call
     * before the list redraws.
     */
    private final List<Object> messages = new ArrayList<>();
    private MessageAdapter messageAdapter;
    private RecyclerView messageList;
    private EditText messageText;
    private CoordinatorLayout coordinatorLayout;
    private HttpVolleyRequests mhttpRequest;

    public static MessageFragment newInstance(Bundle bundle) {
        MessageFragment fragment = new MessageFragment();
        if (bundle != null)
            fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_message, container, false);
        messageList = (RecyclerView) view.findViewById(R.id.MESSAGE_LIST);
        messageText = (EditText) view.findViewById(R.id.MESSAGE_TEXT);
        view.findViewById(R.id.MESSAGE_SEND_BUTTON).setOnClickListener(this);
        view.findViewById(R.id.MESSAGE_CANNED_BUTTON).setOnClickListener(this);
        // Found in the host activity, not in this layout, so the activity must contain it for
        // error snackbars to show.
        coordinatorLayout = (CoordinatorLayout) getActivity().findViewById(R.id.MAIN_VIEW_COORDINATOR_LAYOUT);
        messageList.setLayoutManager(new LinearLayoutManager(getActivity()));
        messageAdapter = new MessageAdapter(messages, getActivity());
        messageList.setAdapter(messageAdapter);
        mhttpRequest = new HttpVolleyRequests(getActivity(), this, this);
        // One map serves both requests; their answers arrive in callbackResponseReceived, told
        // apart by API code.
        Map<String, String> data = new HashMap<>();
        data.put("MsgTag", StaticFunctions.getDateTime());
        data.put("DeviceNum", StaticFunctions.getDeviceID(getActivity()));
        data.put("DriverNumber", StaticDeclarations.driver.getDriverNumber());
        mhttpRequest.postHttp(StaticClasses.APIs.GET_MESSAGE_HISTORY, data, false, 0);
        mhttpRequest.postHttp(StaticClasses.APIs.GET_CANNED_MESSAGES, data, false, 0);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The fragment itself is the message object; onStop sends 200003 with the same object, so
        // the two calls bracket the time the tab is started.
        sendToService(200002, this);
    }

    @Override
    public void onStop() {
        sendToService(200003, this);
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // If the pager made this tab current before it resumed, setUserVisibleHint skipped the
        // marking, so it is done here.
        if (getUserVisibleHint())
            messagesSeen();
    }

    @Override
    public void onPause() {
        // Cleared so that a paused tab never counts as in view.
        isVisible = false;
        super.onPause();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The pager can call this before the fragment is resumed; requiring isResumed keeps
        // messagesSeen from running without an attached activity.
        isVisible = isVisibleToUser && isResumed();
        if (isVisible)
            messagesSeen();
    }

    /** The tab is in view: its title, and no message is unread any more. */
    private void messagesSeen() {
        // Set here as well because the onResume path reaches this method without passing through
        // setUserVisibleHint.
        isVisible = true;
        ((MainActivity) getActivity()).setTitle(getString(R.string.fragment_messages));
        StaticDeclarations.messageUnreadCounter = 0;
        StaticDeclarations.messageDate = StaticFunctions.getDateTime();
        AppSharedPreferences.setInteger(getActivity(), "UNREADMESSAGECOUNTER", 0);
        AppSharedPreferences.setInteger(getActivity(), "MESSAGECOUNTER", StaticDeclarations.messageCounter);
        AppSharedPreferences.setString(getActivity(), "MESSAGEDATE", StaticDeclarations.messageDate);
        // The badge belongs to the slider and is null until that fragment has built it.
        if (SliderFragment.tv_count_messages != null)
            SliderFragment.tv_count_messages.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.MESSAGE_SEND_BUTTON) {
            String text = messageText.getText().toString().trim();
            if (text.isEmpty())
                return;
            Map<String, String> data = new HashMap<>();
            data.put("MsgTag", StaticFunctions.getDateTime());
            data.put("DeviceNum", StaticFunctions.getDeviceID(getActivity()));
            data.put("Message", text);
            // The message is shown and the field cleared only once the service took it; otherwise
            // the text stays for another try.
            if (sendToService(MiniAVLService.SEND_TEXT_MESSAGE, data)) {
                // The request's MsgTag is also the message's time, so both show the same moment.
                addMessage(driverMessage(text, data.get("MsgTag")));
                messageText.setText("");
                StaticFunctions.hideKeyboard(getActivity());
            }
        } else if (v.getId() == R.id.MESSAGE_CANNED_BUTTON) {
            // Copied on each click, so canned messages that load later appear next time; an empty
            // list gives a dialog with no items.
            final String[] canned = StaticDeclarations.cannedMessages.toArray(new String[0]);
            new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.fragment_messages))
                    .setItems(canned, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A pick only fills the field, and the driver still presses send.
                            messageText.setText(canned[which]);
                        }
                    })
                    .show();
        }
    }

    private boolean sendToService(int what, Object obj) {
        // False means nothing was sent: no service object yet, or the messenger failed, which is
        // also logged.
        if (MainActivity.serviceObj == null)
            return false;
        try {
            Message msg = Message.obtain();
            msg.what = what;
            msg.obj = obj;
            MainActivity.serviceObj.getmAVLMessenger().send(msg);
            return true;
        } catch (RemoteException e) {
            callBackExceptionListener("[Exception in MessageFragment:sendToService] \n[" + e.getLocalizedMessage() + "]", false);
            return false;
        }
    }

    private DriverMessage driverMessage(String text, String dateTime) {
        try {
            return new DriverMessage("Me", text, dateTime);
        } catch (java.text.ParseException e) {
            // Its only caller passes a time from getDateTime; a parse failure is rethrown
            // unchecked instead of being declared.
            throw new IllegalArgumentException(e);
        }
    }

    private void addMessage(Object message) {
        messages.add(message);
        messageAdapter.notifyItemInserted(messages.size() - 1);
        messageList.scrollToPosition(messages.size() - 1);
    }

    /**
     * A history entry or an incoming message: "Driver" rows are the driver's own, a broadcast
     * ("B") goes to every driver, anything else is from the named dispatcher.
     */
    private Object messageOf(String type, String name, String text, String dateTime) throws java.text.ParseException {
        if (type.equalsIgnoreCase("Driver"))
            return new DriverMessage("Me", text, dateTime);
        if (type.equalsIgnoreCase("B") || type.equalsIgnoreCase("Broadcast"))
            return new BroadcastMessage("Broadcast", text, dateTime);
        // Types compare ignoring case. Type "b" gives a broadcast; type "D" with an empty name
        // gives a DispatcherMessage from "Dispatcher".
        return new DispatcherMessage(name.isEmpty() ? "Dispatcher" : name, text, dateTime);
    }

    @Override
    public void callbackResponseReceived(final int apiCode, final JSONObject json, final int isSuccess) {
        // Responses can come after the fragment is detached or before its view exists; both are
        // dropped.
        if (getActivity() == null || messageAdapter == null)
            return;
        try {
            if (apiCode == StaticClasses.APIs.RECIEVE_TEXT_MESSAGE && isSuccess > 0) {
                // This fragment sends no request for this code; an incoming message is stamped
                // with its local arrival time, not a time taken from the JSON.
                addMessage(messageOf(json.getString("broadcast"), json.getString("Name"), json.getString("msg"), StaticFunctions.getDateTime()));
            } else if (apiCode == StaticClasses.APIs.GET_MESSAGE_HISTORY) {
                if (isSuccess <= 0) {
                    // A failed history load leaves the current list as it is and shows the
                    // response text on a red snackbar with a DISMISS button.
                    StaticFunctions.createSnackBar(coordinatorLayout, json.getString("responseMessage"), "DISMISS", Snackbar.LENGTH_LONG, true);
                    return;
                }
                JSONArray history = json.getJSONArray("Messages");
                // Clearing first makes a repeated load replace the list instead of adding
                // duplicates.
                messages.clear();
                for (int i = 0; i < history.length(); i++) {
                    JSONObject entry = history.getJSONObject(i);
                    messages.add(messageOf(entry.getString("Type"), entry.getString("Name"), entry.getString("Message"), entry.getString("DateTime")));
                }
                messageAdapter.notifyDataSetChanged();
                if (!messages.isEmpty())
                    messageList.scrollToPosition(messages.size() - 1);
            } else if (apiCode == StaticClasses.APIs.GET_CANNED_MESSAGES && isSuccess > 0) {
                JSONArray canned = json.getJSONArray("CannedMessages");
                // Refills the shared list that the canned button reads; a failed load leaves the
                // old list in place.
                StaticDeclarations.cannedMessages.clear();
                for (int i = 0; i < canned.length(); i++)
                    StaticDeclarations.cannedMessages.add(canned.getString(i));
            }
        } catch (JSONException | java.text.ParseException e) {
            // A missing JSON key or an unparsable date is logged, not thrown, and the screen does
            // not change.
            callBackExceptionListener("[Exception in MessageFragment:callbackResponseReceived] \n[" + e.getLocalizedMessage() + "]", false);
        }
    }

    @Override
    public void callBackExceptionListener(String exception, boolean isHighPriority) {
        new LocalExceptions().LogException(getActivity(), exception, isHighPriority);
    }
}
