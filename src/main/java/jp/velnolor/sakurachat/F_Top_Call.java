/*
 * Runs the voice-call tab: it builds this device's peer ID, shows an on/off switch for calls and
 * drives calls through a Peer from the io.zenlevik library. onViewCreated registers the Peer
 * callbacks, and once the Peer opens and permissions are granted, startLocalStream captures audio
 * without video. An outgoing call passes through showPeerIDs, onPeerSelectedCheckPoint and
 * possibly onPeerSelectedCheckTime before onPeerSelectedOk opens a MediaConnection and a
 * DataConnection. An incoming call arrives as a CALL event followed by a CONNECTION event. Each
 * transition writes _callState and then calls callstate, which reads that field to drive the
 * button text, ringing, vibration, notification, blinking card and the timers in Class_calling and
 * Class_incall.
 */
package jp.velnolor.sakurachat;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;

import io.zenlevik.Peer.Browser.MediaConstraints;
import io.zenlevik.Peer.Browser.MediaStream;
import io.zenlevik.Peer.Browser.Navigator;
import io.zenlevik.Peer.CallOption;
import io.zenlevik.Peer.DataConnection;
import io.zenlevik.Peer.MediaConnection;
import io.zenlevik.Peer.OnCallback;
import io.zenlevik.Peer.Peer;
import io.zenlevik.Peer.PeerError;
import io.zenlevik.Peer.PeerOption;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import jp.velnolor.sakurachat.dialog.Dialog_fragment_kinou;
import jp.velnolor.sakurachat.dialog.Dialog_makecall;
import jp.velnolor.sakurachat.func.Class_additional;
import jp.velnolor.sakurachat.func.Class_calling;
import jp.velnolor.sakurachat.func.Class_incall;
import jp.velnolor.sakurachat.func.Class_point;
import jp.velnolor.sakurachat.func.Class_saveserver;
import jp.velnolor.sakurachat.func.Class_sqlite;
import jp.velnolor.sakurachat.func.Class_toast;
import jp.velnolor.sakurachat.func.Constant;

import org.json.JSONArray;
import org.webrtc.ContextUtils;

/**
 * Incoming and outgoing voice calls over ZenleVik for the top tab. A Peer is created only when
 * call_status is 1. A DataConnection carries control strings ("inCall", "reject", "cancel",
 * "end"). The MediaConnection carries audio.
 */
public class F_Top_Call extends Fragment {
    /**
     * Used as the channel ID both for the channel created on Android O and later and for the
     * builder in the older branch of start_notification.
     */
    private String CHANNEL_ID = "calltest";
    private static final String TAG = "TAG";

    // -- APP STRUCTURE --
    // Peer
    private Peer _peer;

    // MediaStream
    private MediaStream _localStream, _remoteStream;

    // Active MediaConnection
    private MediaConnection _mediaConnection;

    // Active DataConnection
    private DataConnection _dataConnection, _dataConnection2;

    // Callstate
    public enum CallState {TERMINATED, CALLING_RECEIVE, CALLING_SEND, ESTABLISHED}

    ;
    /**
     * The one call state shared by every callback and the main button; it starts as TERMINATED.
     * Callers assign it before calling callstate, because callstate reads this field and not its
     * argument.
     */
    private CallState _callState;

    // UI stuff
    private View mView;

    /**
     * Built as ANDROID_ID, sex and year joined by "_". start_card_display splits a remote ID of
     * this shape on "_": "abc_1_1990" gives id[0] "abc" for the image URL, then "1" and "1990" for
     * the sex and year labels.
     */
    private String peerID;

    private TextView status_peer,text_switch, status_connect;
    private Button button_main;
    /**
     * Replaced on each state change; stop_handler stops whichever of these is running before a new
     * one is made.
     */
    private Class_calling class_calling;
    private Class_incall class_incall;

    /**
     * Set when a CALL event arrives while a call is already in progress. The next CONNECTION event
     * is then sent to _dataConnection2 so that caller gets "inCall". It is cleared when either
     * data connection closes or when a new call is accepted in the TERMINATED state.
     */
    private Boolean double_call = false;


    // UI stuff
    private Class_toast class_toast;

    // Private
    private String _strOwnId;
    /**
     * Bound to the main looper so the peer chosen in the list dialog is handled on the UI thread.
     */
    private Handler _handler;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.f_top_call, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // mContext and class_sqlite are fields declared further down; both are needed by nearly
        // every method, so they are set before anything else here.
        mContext = getContext();

        mView = view;
        class_toast = new Class_toast(mContext);
        _handler = new Handler(Looper.getMainLooper());

        Activity activity = getActivity();

        // build own Peer ID
        String androidID = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        class_sqlite = new Class_sqlite(mContext);
        // The ID is rebuilt from stored values on each view creation, so remote devices see the
        // same ID as long as the sex and year settings do not change.
        peerID = androidID + "_" + class_sqlite.getSqlInt("sex") + "_" + class_sqlite.getSqlInt("year");

        ImageView image1 = view.findViewById(R.id.imageview1);
        image1.setImageResource(R.drawable.call_pink);
        image1.setAdjustViewBounds(true);
        image1.setMaxHeight(200);

        TextView text2 = view.findViewById(R.id.textview2);
        text2.setText(Html.fromHtml(getString(R.string.textview2)));

        final Button kinou_button = view.findViewById(R.id.button2);
        kinou_button.setText("無料電話機能の詳細");
        kinou_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialog_fragment_kinou newFragment = new Dialog_fragment_kinou();
                newFragment.show(getFragmentManager(), "kinou");
            }
        });


        status_peer = view.findViewById(R.id.textview_peer1);
        button_main = view.findViewById(R.id.button_hassin2);
        status_connect = view.findViewById(R.id.textview_connect2);

        TextView errorHint = view.findViewById(R.id.textview_hassin1);
        errorHint.setText("エラーが出た場合は、アプリを再起動してください");

        TextView lastCallText = view.findViewById(R.id.textview_hassin3);
        SimpleDateFormat date_format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPANESE);
        // call_lastaction is kept in seconds and multiplied to milliseconds for Date; for example,
        // 1,700,000,000 s becomes 1,700,000,000,000 ms.
        long timestamp = class_sqlite.getSqlLong("call_lastaction") * 1000;
        Date date = new Date(timestamp);
        lastCallText.setText("最終通話時間 : " + date_format.format(date.getTime()));

        TextView switchHint = view.findViewById(R.id.textview4);
        switchHint.setText("こちらのスイッチで、電話機能を使うかどうか選択できます。");

        text_switch = view.findViewById(R.id.textview41);
        Switch status_switch = view.findViewById(R.id.switcher4);

        button_main.setText("発信");
        // The switch state and the button are set from the stored call_status; 1 means calls are
        // enabled, and any other value disables the button.
        if (class_sqlite.getSqlInt("call_status").equals(1)) {
            status_switch.setChecked(true);
            text_switch.setText("着信可");
            button_main.setText("発信可");
            button_main.setEnabled(true);
        } else {
            status_switch.setChecked(false);
            text_switch.setText("着信拒否");
            button_main.setText("発信不可");
            button_main.setEnabled(false);
        }

        // The listener only saves 1 or 0 and updates the texts. It neither creates nor destroys
        // _peer, which is built only in this method.
        status_switch.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        if (isChecked) {
                            class_sqlite.setSqlProfile(1, "call_status");
                            text_switch.setText("着信可");
                            button_main.setText("発信可");
                            button_main.setEnabled(true);
                        } else {
                            class_sqlite.setSqlProfile(0, "call_status");
                            text_switch.setText("着信拒否");
                            button_main.setText("発信不可");
                            button_main.setEnabled(false);
                        }
                    }
                });

        TextView restartNote = view.findViewById(R.id.textview42);

        restartNote.setText("[再起動後に有効になります]");

        // init
        _callState = CallState.TERMINATED;
        // Starting in TERMINATED runs the full cleanup in callstate: it hides the incoming-call
        // card and stops the ringing, vibration and timers. Each stop tolerates objects that were
        // never started.
        callstate(_callState);

        // Initialize Peer object
        if (_peer == null) {
            // A Peer is created only when calls are enabled; otherwise the status shows the
            // unavailable text and _peer stays null, so showPeerIDs and onPeerSelectedOk return
            // early.
            if (class_sqlite.getSqlInt("call_status").equals(1)) {
                PeerOption option = new PeerOption();
                option.key = API_KEY;
                option.domain = DOMAIN;
                _peer = new Peer(mContext, peerID, option);

                _peer.on(Peer.PeerEventEnum.OPEN, new OnCallback() {
                    @Override
                    public void onCallback(Object object) {
                        // This log runs before _strOwnId is assigned, so on first open it prints
                        // the earlier value.
                        Log.d(TAG, "[Peer/OPEN]" + _callState + "/" + _strOwnId);

                        status_peer.setText("接続状態 : 接続済");

                        // The OPEN payload is this peer's ID. showPeerIDs requires it to be
                        // non-empty and uses it to drop this device from the peer list.
                        _strOwnId = (String) object;
                        // Permission is requested when CAMERA or RECORD_AUDIO is denied. The reply
                        // arrives in onRequestPermissionsResult with requestCode 0.
                        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, 0);
                        } else {
                            // Audio capture starts only after the Peer is open, because
                            // startLocalStream initializes Navigator with _peer.
                            startLocalStream();
                        }
                    }
                });


                _peer.on(Peer.PeerEventEnum.CALL, new OnCallback() {
                    @Override
                    public void onCallback(Object object) {
                        Log.d(TAG, "[Peer/CALL]+" + _callState);
                        // A call that arrives in any other state only sets double_call; its
                        // MediaConnection is neither stored nor answered, and the CONNECTION that
                        // follows is sent the busy reply.
                        if (_callState == CallState.TERMINATED) {
                        } else {
                            double_call = true;
                            return;
                        }

                        if (!(object instanceof MediaConnection)) {
                            return;
                        }

                        _mediaConnection = (MediaConnection) object;
                        // callstate is not called here; the ringing UI appears only when the
                        // matching DataConnection opens and its OPEN handler sees CALLING_RECEIVE.
                        _callState = CallState.CALLING_RECEIVE;
                        double_call = false;
                    }
                });

                _peer.on(Peer.PeerEventEnum.CONNECTION, new OnCallback() {
                    @Override
                    public void onCallback(Object object) {
                        Log.d(TAG, "[Peer/CONNECTION]" + _callState);
                        // double_call decides which field receives the new DataConnection. Sending
                        // a busy caller to _dataConnection2 keeps the connection of the call in
                        // progress intact.
                        if (double_call) {
                            if (!(object instanceof DataConnection)) {
                                return;
                            }
                            _dataConnection2 = (DataConnection) object;
                            setDataCallbacks2();
                        } else {
                            if (!(object instanceof DataConnection)) {
                                return;
                            }
                            _dataConnection = (DataConnection) object;
                            setDataCallbacks();
                        }
                    }
                });

                _peer.on(Peer.PeerEventEnum.CLOSE, new OnCallback() {
                    @Override
                    public void onCallback(Object obj) {
                        Log.d(TAG, "[Peer/CLOSE]" + _callState);

                        // Close, disconnect and error only change the status text; _callState and
                        // any open call are left as they are.
                        status_peer.setText("接続状態 : 接続エラー");
                    }
                });

                _peer.on(Peer.PeerEventEnum.DISCONNECTED, new OnCallback() {
                    @Override
                    public void onCallback(Object obj) {
                        Log.d(TAG, "[Peer/DISCONNECTED]" + _callState);

                        status_peer.setText("接続状態 : 接続エラー");

                    }
                });

                _peer.on(Peer.PeerEventEnum.ERROR, new OnCallback() {
                    @Override
                    public void onCallback(Object object) {
                        PeerError error = (PeerError) object;

                        // The error is appended to the status text through string concatenation
                        // and also logged.
                        status_peer.setText("接続状態 : 接続エラー" + error);
                        Log.d(TAG, "[Peer/ERROR]" + _callState + "/" + error);

                    }
                });

            } else {
                status_peer.setText("利用不可");
            }
        }

        // The button is enabled here whatever the switch set above. When calls are off,
        // showPeerIDs checks call_status again and shows a toast.
        button_main.setEnabled(true);
        button_main.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // TERMINATED opens the peer list. While ringing or dialling, "cancel" is sent, and
                // in a call, "end" is sent. The local state does not change here; it changes when
                // the DataConnection or MediaConnection reports a close.
                if (CallState.TERMINATED == _callState) {
                    showPeerIDs();
                } else if (CallState.CALLING_SEND == _callState || CallState.CALLING_RECEIVE == _callState) {
                    if (_dataConnection != null) {
                        _dataConnection.send("cancel");
                    }
                } else if (CallState.ESTABLISHED == _callState) {
                    if (_dataConnection != null) {
                        _dataConnection.send("end");
                    }
                }
            }
        });
    }

    /**
     * Audio-only capture; the resulting _localStream is what onPeerSelectedOk passes to call() and
     * what the card's answer button passes to answer(). It requires a non-null _peer for
     * Navigator.initialize.
     */
    void startLocalStream() {
        Navigator.initialize(_peer);
        MediaConstraints constraints = new MediaConstraints();
        constraints.videoFlag = false;
        constraints.audioFlag = true;
        _localStream = Navigator.getUserMedia(constraints);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 0:
                // Both results are checked, CAMERA and RECORD_AUDIO in the order of the request
                // array.
                if (1 < grantResults.length && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    startLocalStream();
                } else {
                    class_toast.exec("error", "パーミッションがありません");
                }
                break;
        }
    }

    /**
     * Registered by the caller right after call() and by the callee when it answers, so the same
     * handlers run on both sides.
     */
    void setMediaCallbacks() {
        _mediaConnection.on(MediaConnection.MediaEventEnum.STREAM, new OnCallback() {
            @Override
            public void onCallback(Object object) {
                // The arrival of remote audio is what marks the call as ESTABLISHED on either
                // side; callstate then starts Class_incall and stops the ringing.
                _callState = CallState.ESTABLISHED;
                callstate(_callState);

                Log.d(TAG, "[MediaConnection/STREAM]" + _callState);

                _remoteStream = (MediaStream) object;
            }
        });

        _mediaConnection.on(MediaConnection.MediaEventEnum.CLOSE, new OnCallback() {
            @Override
            public void onCallback(Object object) {
                // The order of these steps: the UI is reset, the remote audio is released, then
                // this connection's handlers are removed so no further media events arrive before
                // the DataConnection is closed.
                _callState = CallState.TERMINATED;
                callstate(_callState);

                Log.d(TAG, "[MediaConnection/CLOSE]" + _callState);

                closeRemoteStream();

                unsetMediaCallbacks(_mediaConnection);

                _dataConnection.close();
            }
        });

        _mediaConnection.on(MediaConnection.MediaEventEnum.ERROR, new OnCallback() {
            @Override
            public void onCallback(Object object) {
                // A media error resets the UI but leaves the connections and their handlers in
                // place.
                _callState = CallState.TERMINATED;
                callstate(_callState);

                PeerError error = (PeerError) object;

                Log.d(TAG, "[MediaConnection/ERROR]" + _callState + "/" + error);
            }
        });
    }

    /**
     * Used by the caller after connect() and by the callee on a CONNECTION event; both sides then
     * share one set of handlers for the control strings.
     */
    void setDataCallbacks() {

        _dataConnection.on(DataConnection.DataEventEnum.OPEN, new OnCallback() {
            @Override
            public void onCallback(Object object) {
                Log.d(TAG, "[DataConnection/OPEN]" + _callState);

                // On the receiving side the CALL event has already set CALLING_RECEIVE, so
                // reaching OPEN in TERMINATED means this side dialled and is now sending. This
                // relies on CALL being handled before the DataConnection opens.
                if (_callState == CallState.TERMINATED) {
                    _callState = CallState.CALLING_SEND;
                    callstate(_callState);
                } else if (_callState == CallState.CALLING_RECEIVE) {
                    callstate(_callState);
                } else if (_callState == CallState.CALLING_SEND) {
                } else if (_callState == CallState.ESTABLISHED) {
                }
                Log.d(TAG, "[DataConnection/OPEN]" + _callState);

            }
        });

        _dataConnection.on(DataConnection.DataEventEnum.CLOSE, new OnCallback() {
            @Override
            public void onCallback(Object object) {
                Log.d(TAG, "[DataConnection/CLOSE]" + _callState);

                // When double_call is set, the state is left untouched; in every case double_call
                // is cleared afterwards.
                if (double_call) {
                } else {
                    _callState = CallState.TERMINATED;
                    callstate(_callState);
                }

                // Removing the handlers keeps a later connection stored in _dataConnection from
                // sharing callbacks with this closed one.
                unsetDataCallbacks(_dataConnection);
                double_call = false;
                Log.d(TAG, "[DataConnection/CLOSE_]" + _callState);

            }
        });

        _dataConnection.on(DataConnection.DataEventEnum.ERROR, new OnCallback() {
            @Override
            public void onCallback(Object object) {
                PeerError error = (PeerError) object;

                Log.d(TAG, "[DataConnection/DataError]" + _callState + "/" + error);

                // A data error only resets the state and UI; the connection itself is not closed
                // here.
                _callState = CallState.TERMINATED;
                callstate(_callState);
            }
        });
        _dataConnection.on(DataConnection.DataEventEnum.DATA, new OnCallback() {
            @Override
            public void onCallback(Object object) {
                String strValue = (String) object;

                Log.d(TAG, "[DataConnection/Data]" + _callState + "[" + strValue + "]");
                // Each of the four control strings ends the call the same way, differing only in
                // the toast: show the toast, close and unhook the media connection, close the data
                // channel and return to TERMINATED. Any other string is ignored. The payload is
                // cast to String, so a non-string payload would throw here.
                switch ((String) object) {
                    // This is the string a busy peer sends from setDataCallbacks2.
                    case "inCall":
                        class_toast.exec("bell", "話中です");
                        unsetMediaCallbacks(_mediaConnection);
                        _dataConnection.close();
                        _callState = CallState.TERMINATED;
                        callstate(_callState);
                        break;

                    case "reject":
                        class_toast.exec("bell", "拒否されました");
                        unsetMediaCallbacks(_mediaConnection);
                        _dataConnection.close();
                        _callState = CallState.TERMINATED;
                        callstate(_callState);
                        break;

                    case "cancel":
                        class_toast.exec("bell", "通話がキャンセルされました");
                        unsetMediaCallbacks(_mediaConnection);
                        _dataConnection.close();
                        _callState = CallState.TERMINATED;
                        callstate(_callState);
                        break;

                    case "end":
                        class_toast.exec("bell", "通話終了しました");
                        unsetMediaCallbacks(_mediaConnection);
                        _dataConnection.close();
                        _callState = CallState.TERMINATED;
                        callstate(_callState);
                        break;

                    default:
                }
            }
        });
    }

    /**
     * Handles a second caller while a call is in progress. On open it replies "inCall", the
     * caller's DATA handler then closes its side, and CLOSE here clears double_call and the
     * handlers. Data, errors and the state of the current call are left as they are.
     */
    void setDataCallbacks2() {
        _dataConnection2.on(DataConnection.DataEventEnum.OPEN, new OnCallback() {
            @Override
            public void onCallback(Object object) {
                Log.d(TAG, "[DataConnection2/OPEN]" + _callState);
                _dataConnection2.send("inCall");
            }
        });

        _dataConnection2.on(DataConnection.DataEventEnum.CLOSE, new OnCallback() {
            @Override
            public void onCallback(Object object) {
                Log.d(TAG, "[DataConnection2/CLOSE]" + _callState);
                unsetDataCallbacks(_dataConnection2);
                double_call = false;

            }
        });

        _dataConnection2.on(DataConnection.DataEventEnum.ERROR, new OnCallback() {
            @Override
            public void onCallback(Object object) {
                PeerError error = (PeerError) object;

                Log.d(TAG, "[DataConnection2/ERROR]" + _callState + error);
            }
        });
        _dataConnection2.on(DataConnection.DataEventEnum.DATA, new OnCallback() {
            @Override
            public void onCallback(Object object) {
                Log.d(TAG, "[DataConnection2/DATA]" + _callState);
            }
        });
    }

    /**
     * Teardown order: streams first, then the data and media connections, then Navigator, and last
     * the Peer, whose handlers are cleared before it is disconnected and destroyed.
     */
    private void destroyPeer() {
        closeRemoteStream();
        closeLocalStream();

        unsetDataCallbacks(_dataConnection);
        unsetMediaCallbacks(_mediaConnection);

        Navigator.terminate();

        unsetPeerCallback(_peer);
    }

    void closeRemoteStream() {
        if (null == _remoteStream) {
            return;
        }
        _remoteStream.close();
    }

    void closeLocalStream() {
        if (null == _localStream) {
            return;
        }
        _localStream.close();
    }

    /**
     * The null check and the disconnect and destroy calls use the _peer field, while the handlers
     * are cleared on the parameter; the only caller passes _peer, so both refer to the same
     * object. Clearing the handlers first means any event raised by disconnect or destroy finds no
     * handler to run.
     */
    void unsetPeerCallback(Peer peer) {
        if (null == _peer) {
            return;
        }

        peer.on(Peer.PeerEventEnum.OPEN, null);
        peer.on(Peer.PeerEventEnum.CONNECTION, null);
        peer.on(Peer.PeerEventEnum.CALL, null);
        peer.on(Peer.PeerEventEnum.CLOSE, null);
        peer.on(Peer.PeerEventEnum.DISCONNECTED, null);
        peer.on(Peer.PeerEventEnum.ERROR, null);

        if (!_peer.isDisconnected()) {
            // isDisconnected == false
            _peer.disconnect();
        }

        if (!_peer.isDestroyed()) {
            // isdestroyed == false;
            _peer.destroy();
        }
        // Resetting the field makes the null checks in showPeerIDs and onPeerSelectedOk return
        // early after teardown.
        _peer = null;
    }

    void unsetMediaCallbacks(MediaConnection mediaConnection) {
        // Null is accepted because this runs from teardown and control-string handling even when
        // no call was ever placed.
        if (null == mediaConnection) {
            return;
        }
        // The connection is closed only while open, then all three handlers are cleared, so a
        // stale MediaConnection cannot change _callState later.
        if (mediaConnection.isOpen()) {
            // isOpen == true
            mediaConnection.close();
        }
        mediaConnection.on(MediaConnection.MediaEventEnum.STREAM, null);
        mediaConnection.on(MediaConnection.MediaEventEnum.CLOSE, null);
        mediaConnection.on(MediaConnection.MediaEventEnum.ERROR, null);
    }

    void unsetDataCallbacks(DataConnection dataConnection) {
        // Like unsetMediaCallbacks: null is ignored, an open connection is closed and all four
        // handlers are cleared.
        if (null == dataConnection) {
            return;
        }
        if (dataConnection.isOpen()) {
            // isOpen == true
            dataConnection.close();
        }
        dataConnection.on(DataConnection.DataEventEnum.OPEN, null);
        dataConnection.on(DataConnection.DataEventEnum.CLOSE, null);
        dataConnection.on(DataConnection.DataEventEnum.DATA, null);
        dataConnection.on(DataConnection.DataEventEnum.ERROR, null);
    }

    /**
     * Assigned in onViewCreated; methods that run before then would find it null.
     */
    private Context mContext;
    private Class_sqlite class_sqlite;
    // true from dialling (CALLING_SEND) until the next call rings in, so ESTABLISHED knows the side
    private Boolean isCalling = false;

    // Updates the UI for the current call state held in _callState
    public void callstate(CallState state) {
        // The state argument is ignored; every branch tests the _callState field.
        if (CallState.TERMINATED == _callState) {
            // TERMINATED restores the idle button, stops the timers, ringing and vibration, and
            // hides the card, which re-enables the main button.
            button_main.setText("発信");
            stop_handler();

            status_connect.setText("待機中");
            stop_ringing();
            stop_vib();
            stop_card_display();

        } else if (CallState.CALLING_RECEIVE == _callState) {
            ((MainActivity2) getActivity()).getViewPager().setCurrentItem(1);

            // After the pager is moved to page 1, any earlier Class_calling or Class_incall is
            // stopped before a new one is created.
            stop_handler();

            // Marks this side as the receiver, so ESTABLISHED later passes true to Class_incall.
            isCalling = false;
            class_calling = new Class_calling(status_connect, "着信中．．．．．．．．．．");
            class_calling.exec();

            button_main.setText("キャンセル");
            start_ringing();
            start_vib();
            start_notification();
            start_card_display();

            // This local Class_sqlite hides the field of the same name. setCall records the remote
            // peer ID with true for an incoming call; _mediaConnection must be set by now.
            Class_sqlite class_sqlite = new Class_sqlite(mContext);
            class_sqlite.setCall(_mediaConnection.peer(), true);
        } else if (CallState.CALLING_SEND == _callState) {
            button_main.setText("キャンセル");
            stop_handler();

            // Marks this side as the caller; ESTABLISHED then passes false to Class_incall.
            isCalling = true;
            class_calling = new Class_calling(status_connect, "発信中．．．．．．．．．．");
            class_calling.exec();

            Class_sqlite class_sqlite = new Class_sqlite(mContext);
            // The outgoing record uses the MediaConnection created in onPeerSelectedOk, which
            // exists before the DataConnection opens.
            class_sqlite.setCall(_mediaConnection.peer(), false);
        } else if (CallState.ESTABLISHED == _callState) {
            // In a call the main button sends "end" through the click handler set in
            // onViewCreated.
            button_main.setText("切断");
            stop_handler();

            // Class_incall takes true for an incoming call, so only the caller pays after 3 s.
            class_incall = new Class_incall(getContext(), status_connect, !isCalling);
            class_incall.start();

            stop_ringing();
            stop_vib();
            stop_card_display();
        }
    }

    /**
     * Stays null until the first ring; stop_ringing relies on its try blocks when no ring has been
     * played.
     */
    private Ringtone mRingtone;

    void start_ringing() {
        // Ringing happens only when notification_call is 1; otherwise an incoming call is
        // announced only by vibration, the notification and the card.
        if (class_sqlite.getSqlInt("notification_call").equals(1)) {
            try {
                AudioManager audioManager;
                audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
                int Max_Volume = audioManager.getStreamMaxVolume(audioManager.STREAM_RING);
                int Current_Volume = audioManager.getStreamVolume(audioManager.STREAM_RING);
                // The ring volume is the stored percentage of the stream maximum. The int product
                // is divided by 100.0 and truncated, so a maximum of 7 at 50 gives 3.5 and then 3.
                Double d_volume = Max_Volume * class_sqlite.getSqlInt("notification_call_sound") / 100.0;
                int volume = d_volume.intValue();


                try {
                    // The ring stream is set to the computed volume just before play and put back
                    // to Current_Volume right after; each setStreamVolume has its own catch so a
                    // failure does not stop the ringtone.
                    audioManager.setStreamVolume(AudioManager.STREAM_RING, volume, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                String notificationPath = class_sqlite.getSqlString("notification_call_sound_path");
                // The tone comes from the URI saved under notification_call_sound_path; any
                // failure here lands in the outer catch and the call goes on without sound.
                mRingtone = RingtoneManager.getRingtone(ContextUtils.getApplicationContext(), Uri.parse(notificationPath));
                mRingtone.play();

                try {
                    audioManager.setStreamVolume(AudioManager.STREAM_RING, Current_Volume, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } catch (Exception e) {
            }
        }
    }

    private Vibrator vib;

    void start_vib() {

        // Vibrates only when notification_call_vibration is 1.
        if (class_sqlite.getSqlInt("notification_call_vibration").equals(1)) {

            try {
                vib = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
                // The pattern waits 0 ms, then alternates vibrate and pause: 1000 on, 400 off, 200
                // on, 400 off, 200 on. Repeat index 1 loops from the 1000 ms step until stop_vib
                // calls cancel.
                vib.vibrate(new long[]{0, 1000, 400, 200, 400, 200}, 1);
            } catch (Exception e) {
            }
        }
    }

    /**
     * The try blocks absorb the NullPointerException when no ringtone was ever started.
     */
    void stop_ringing() {


        try {
            mRingtone.stop();
        } catch (Exception e) {
        }

        try {
            mRingtone.stop();
        } catch (Exception e) {
        }
    }

    /**
     * As in stop_ringing, the catch covers a null vib when vibration was disabled or never
     * started.
     */
    void stop_vib() {


        try {
            vib.cancel();
        } catch (Exception e) {
        }

        try {
            vib.cancel();
        } catch (Exception e) {
        }

    }

    /**
     * Each timer object is null until its first state, and the catches absorb that, so this can
     * run from any state, including the first TERMINATED.
     */
    void stop_handler() {


        try {
            class_calling.stop();
        } catch (Exception e) {
        }

        try {
            class_calling.stop();
        } catch (Exception e) {
        }

        try {
            class_incall.stop();
        } catch (Exception e) {
        }

        try {
            class_incall.stop();
        } catch (Exception e) {
        }

    }

    /**
     * Posts an "incoming call" notification whose tap opens MainActivity2 and removes the
     * notification. On Android O and later the high-importance channel is created first, with
     * lockscreen visibility set to public. Older versions use NotificationCompat with all defaults
     * and a ticker.
     */
    void start_notification() {


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            Notification.Builder builder = new Notification.Builder(mContext.getApplicationContext(), CHANNEL_ID)
                    // デフォルトのアイコン
                    .setSmallIcon(R.drawable.call)
                    // 通知バーに表示されるタイトル
                    .setContentTitle("着信あり")
                    // 通知バーに表示されるメッセージ
                    .setContentText("電話です")
                    // 通知時間
                    .setWhen(System.currentTimeMillis())
                    // タップしたら消えるようにするか
                    .setAutoCancel(true);

            // PendingIntentを作成
            Intent intent = new Intent(mContext, MainActivity2.class);

            // Request code 0 with FLAG_UPDATE_CURRENT means the same PendingIntent is reused and
            // updated for each incoming call.
            PendingIntent pendingIntent = PendingIntent.getActivity(ContextUtils.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);

            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "calltest1", NotificationManager.IMPORTANCE_HIGH);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
            // This branch posts with ID 0 and the older branch with ID 1, so a new notification
            // replaces the previous one only within the same branch.
            manager.notify(0, builder.build());
        } else {

            //通知情報を作成
            NotificationCompat.Builder builder = new NotificationCompat.Builder(ContextUtils.getApplicationContext(), CHANNEL_ID);
            builder
                    // デフォルトのアイコン
                    .setSmallIcon(R.drawable.call)

                    // 通知バーに表示されるタイトル
                    .setContentTitle("着信あり")

                    // 通知バーに表示されるメッセージ
                    .setContentText("電話です")

                    // 通知時間
                    .setWhen(System.currentTimeMillis())

                    .setSound(null)

                    // タップしたら消えるようにするか
                    .setAutoCancel(true)

                    // 通知バーに流れる文字
                    .setTicker("着信があります")

                    // 優先度
                    .setPriority(4)

                    // ユーザーの注意を引くための設定をする
                    // DEFAULT_ALL   :全部使う
                    // DEFAULT_LIGHTS:ライトだけつかう
                    // DEFAULT_SOUND :音だけ使う
                    // DEFAULT_VIBRATE:振動だけ使う
                    .setDefaults(NotificationCompat.DEFAULT_ALL);

            // PendingIntentを作成
            Intent intent = new Intent(mContext, MainActivity2.class);

            PendingIntent pendingIntent = PendingIntent.getActivity(ContextUtils.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);

            // NotificationManagerのインスタンス生成
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(ContextUtils.getApplicationContext());

            notificationManagerCompat.notify(1, builder.build()); // builder.build()でNotificationオブジェクトを生成

        }
    }


    /**
     * The no-argument Handler binds to the looper of the thread creating the fragment, the main
     * thread, so the blink runnable can change the view.
     */
    private Handler card_handler = new Handler();
    private Runnable card_runnable;

    private CardView cardView;


    private TextView card_textview1;
    private Button card_button1, card_button2;
    private ImageView card_img;
    private TextView card_sex, card_year;
    private View line1;


    /**
     * Shows the incoming-call card and disables the main button, so the call is answered or
     * rejected from the card buttons. Views are looked up again from mView on each call.
     */
    void start_card_display() {

        line1 = mView.findViewById(R.id.line1);
        cardView = mView.findViewById(R.id.cardView);

        card_textview1 = mView.findViewById(R.id.card_textview1);
        card_button1 = mView.findViewById(R.id.card_button1);
        card_button2 = mView.findViewById(R.id.card_button2);

        card_img = mView.findViewById(R.id.card_img);

        card_sex = mView.findViewById(R.id.card_sex);
        card_year = mView.findViewById(R.id.card_year);

        button_main = mView.findViewById(R.id.button_hassin2);

        line1.setVisibility(View.VISIBLE);
        cardView.setVisibility(View.VISIBLE);
        card_textview1.setVisibility(View.VISIBLE);
        card_button1.setVisibility(View.VISIBLE);
        card_button2.setVisibility(View.VISIBLE);
        card_img.setVisibility(View.VISIBLE);
        card_sex.setVisibility(View.VISIBLE);
        card_year.setVisibility(View.VISIBLE);

        button_main.setEnabled(false);


        card_textview1.setText("着信しました");
        card_textview1.setTextColor(getResources().getColor(R.color.red));
        card_button1.setText("通話");
        card_button2.setText("拒否");
        cardView.setBackground(getResources().getDrawable(R.drawable.f_top_call_cardview_on));

        Class_additional class_additional = new Class_additional();
        // The remote peer ID is split on "_"; id[0] picks the profile image, and the sex and year
        // labels are filled only when there are at least three parts.
        String[] id = _mediaConnection.peer().split("_");

        // The image URL joins the server URL from Constant with the encoded first part of the ID,
        // so a separator inside it cannot break the query.
        Picasso.get().load(new Constant().getServerUrl() + "member/img.php?size=small&android_id=" + Uri.encode(id[0])).into(card_img);

        if (id.length > 2) {
            card_sex.setText(class_additional.sex(id[1]));
            card_year.setText(class_additional.year(id[2]));
        } else {
            card_sex.setText("");
            card_year.setText("");
        }

        // Swaps the card background between on and off every 300 ms and reposts itself, so it
        // keeps blinking until stop_card_display removes it. showOn belongs to this runnable
        // instance, so each new card starts in the on state.
        card_runnable = new Runnable() {
            Boolean showOn = true;

            public void run() {

                if (showOn == true) {

                    cardView.setBackground(getResources().getDrawable(R.drawable.f_top_call_cardview_off));
                    showOn = false;
                } else {
                    cardView.setBackground(getResources().getDrawable(R.drawable.f_top_call_cardview_on));
                    showOn = true;
                }
                card_handler.postDelayed(this, 300);
            }
        };
        card_handler.postDelayed(card_runnable, 300);

        card_button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Answering passes the audio from startLocalStream and then attaches the media
                // handlers; the state becomes ESTABLISHED when the STREAM event arrives.
                _mediaConnection.answer(_localStream);
                setMediaCallbacks();

            }
        });

        card_button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Rejecting only sends "reject"; the local state changes when the data channel
                // reports CLOSE.
                if (_dataConnection != null) {
                    _dataConnection.send("reject");
                }
            }
        });

    }

    /**
     * Stops the blinking before hiding the views. On the first TERMINATED card_runnable is still
     * null, and removeCallbacks with null removes nothing.
     */
    void stop_card_display() {

        try {
            if (card_handler != null) {
                card_handler.removeCallbacks(card_runnable);
            }
        } catch (Exception e){}


        line1 = mView.findViewById(R.id.line1);
        cardView = mView.findViewById(R.id.cardView);

        card_textview1 = mView.findViewById(R.id.card_textview1);
        card_button1 = mView.findViewById(R.id.card_button1);
        card_button2 = mView.findViewById(R.id.card_button2);

        card_img = mView.findViewById(R.id.card_img);

        card_sex = mView.findViewById(R.id.card_sex);
        card_year = mView.findViewById(R.id.card_year);
        button_main = mView.findViewById(R.id.button_hassin2);

        line1.setVisibility(View.GONE);

        cardView.setVisibility(View.GONE);
        card_textview1.setVisibility(View.GONE);
        card_button1.setVisibility(View.GONE);
        card_button2.setVisibility(View.GONE);
        card_img.setVisibility(View.GONE);
        card_sex.setVisibility(View.GONE);
        card_year.setVisibility(View.GONE);


        // Re-enables the button that start_card_display disabled.
        button_main.setEnabled(true);

    }


    // Show registered PeerIDs
    void showPeerIDs() {
        // The call setting and a valid own ID are checked before any network request, with a toast
        // and an early return for each failure.
        if (!class_sqlite.getSqlInt("call_status").equals(1)) {
            class_toast.exec("error", "着信不可になっています");
            return;
        }

        if (_peer == null || _strOwnId == null || _strOwnId.length() == 0) {
            class_toast.exec("error", "[Error]PeerIDが無効です");
            return;
        }

        // The list arrives asynchronously; a payload that is not a JSONArray is ignored. Entries
        // equal to this device's ID are skipped, and an entry that cannot be read is logged and
        // skipped.
        _peer.listAllPeers(new OnCallback() {
            @Override
            public void onCallback(Object object) {

                if (!(object instanceof JSONArray)) {
                    return;
                }

                JSONArray peers = (JSONArray) object;
                String strValue;

                ArrayList<String> items = new ArrayList<>();

                // Remove oneself
                for (int i = 0; peers.length() > i; i++) {
                    try {
                        strValue = peers.getString(i);
                        if (_strOwnId.equals(strValue)) {
                            continue;
                        }
                        items.add(strValue);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // An empty list after filtering gives the "nobody online" toast instead of a
                // dialog.
                if (items.size() > 0) {
                    PeerListDialogFragment dialog = new PeerListDialogFragment();

                    dialog.setListener(new PeerListDialogFragment.PeerListDialogFragmentListener() {
                        @Override
                        public void onItemClick(final String peerId) {
                            // The dialog callback is posted to _handler so the point check starts
                            // on the main thread.
                            _handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    onPeerSelectedCheckPoint(peerId);
                                }
                            });
                        }
                    });
                    dialog.setItems(items);

                    dialog.show(getActivity().getFragmentManager(), "peerlist");
                } else {
                    class_toast.exec("error", "オンラインのメンバーは、現在、誰もおりません");
                }
            }
        });
    }

    /**
     * Set by the point check and later put into the Dialog_makecall arguments by
     * onPeerSelectedCheckTime.
     */
    private Integer point;

    /**
     * Asks the server for the current points through Class_point's URL and Class_saveserver. The
     * reply is parsed as an int and decides between placing the call and the time check.
     */
    void onPeerSelectedCheckPoint(final String strPeerId) {

        Class_point class_point = new Class_point(mContext);
        String url = class_point.getNowPoint();

        Class_saveserver httpSend = new Class_saveserver(mContext, new Class_saveserver.Callback() {
            public void onResult(String obj_point) {
                Log.d("point", obj_point + "");

                point = Integer.parseInt(obj_point);

                // The two tests cover every int, so exactly one branch runs: 200 calls at once,
                // 199 goes on to the time check.
                if (point > 199) {
                    onPeerSelectedOk(strPeerId);
                } else if (point < 200) {
                    onPeerSelectedCheckTime(strPeerId);
                }
            }
        });
        httpSend.setUrl(url);
        httpSend.execute();
    }

    /**
     * Fetches the server's current time in seconds and compares it with the stored
     * call_lastaction. A gap over 86,400 seconds places the call; otherwise Dialog_makecall is
     * shown with the last call time and the points.
     */
    void onPeerSelectedCheckTime(final String strPeerId) {

        Constant constant = new Constant();
        String url = constant.getNow();

        Class_saveserver httpSend = new Class_saveserver(mContext, new Class_saveserver.Callback() {
            public void onResult(String obj_time) {

                Log.d("time", obj_time + "");

                Class_sqlite class_sqlite = new Class_sqlite(mContext);
                long before = class_sqlite.getSqlInt("call_lastaction");
                long after = Long.parseLong(obj_time);

                long r = after - before;
                Log.d("time", r + "");

                // For example, before = 1,000 and after = 90,000 gives 89,000, which is over
                // 86,400, so the call is placed; after = 80,000 gives 79,000 and opens the dialog.
                if (r > 86400) {
                    onPeerSelectedOk(strPeerId);
                } else {
                    Dialog_makecall dialog_makecall = new Dialog_makecall();
                    Bundle args2 = new Bundle();
                    args2.putLong("before", before);
                    // The Integer point is unboxed and widened to long; it was set by the
                    // preceding point check.
                    args2.putLong("point", point);

                    dialog_makecall.setArguments(args2);
                    dialog_makecall.show(getChildFragmentManager(), "");
                }
            }
        });

        httpSend.setUrl(url);
        httpSend.execute();
    }

    /**
     * Places the outgoing call. A MediaConnection left from an earlier call is closed first, and
     * the media call is started before the data channel. Handlers are attached only when each
     * connection object is returned. The receiving side's OPEN handler counts on its CALL event
     * having come first.
     */
    void onPeerSelectedOk(final String strPeerId) {

        if (_peer == null) {
            return;
        }

        if (_mediaConnection != null) {
            _mediaConnection.close();
        }

        CallOption option = new CallOption();
        // _localStream is null when audio capture never started, for example when the permissions
        // were denied.
        _mediaConnection = _peer.call(strPeerId, _localStream, option);

        if (_mediaConnection != null) {
            setMediaCallbacks();
        }

        _dataConnection = _peer.connect(strPeerId);

        if (_dataConnection != null) {
            setDataCallbacks();
        }
    }

    @Override
    public void onStart() {


        super.onStart();

        // The flags are added while the fragment is started and cleared again in onStop.
        Activity rootActivity = getActivity();
        Window window = rootActivity.getWindow();

        // 画面をオンにする
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        // 画面を常につける
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


    }

    @Override
    public void onResume() {
        super.onResume();

        // 音量ボタンで通話音量を調整する
        getActivity().setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
    }

    @Override
    public void onPause() {
        // 音量設定を既定に戻す
        getActivity().setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
        super.onPause();
    }

    @Override
    public void onStop() {
        // 画面の常時付けを無効にする
        Activity rootActivity = getActivity();
        Window window = rootActivity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // 画面オンの指定を解除する
        window.clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        super.onStop();
    }

    /**
     * Stops the ringing, the blinking card and the timers, then releases streams, connections,
     * Navigator and the Peer together with the fragment.
     */
    @Override
    public void onDestroy() {
        // The field is set first because callstate ignores its argument; the UI cleanup runs
        // before destroyPeer releases the streams and the Peer.
        _callState = CallState.TERMINATED;
        callstate(_callState);
        destroyPeer();

        super.onDestroy();
    }

    /**
     * API_KEY and DOMAIN go into the PeerOption built in onViewCreated.
     */
    private static final String API_KEY = "YOUR_ZENLEVIK_API_KEY";
    private static final String DOMAIN = "jp.velnolor.sakurachat";

}
