/*
 * Point shop screen built on the legacy in-app billing AIDL service. onCreate binds the billing
 * service, asks the server for the current balance, and wires four buttons that each buy a product
 * id through buy(). The purchase result returns to onActivityResult under request code 1001. On
 * success, use() consumes every owned purchase and addPoint() asks the server to add the points
 * for the bought product, replacing the balance text. The billing binding is asynchronous, so
 * buy() and use() depend on mService having been set by the connection callback. The screen also
 * shows the device id and opens a mail chooser carrying it.
 */
package jp.velnolor.sakurachat.page;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import jp.velnolor.sakurachat.R;
import jp.velnolor.sakurachat.func.Class_item_point;
import jp.velnolor.sakurachat.func.Class_point;
import jp.velnolor.sakurachat.func.Class_saveserver;
import jp.velnolor.sakurachat.func.Constant;

import org.json.JSONException;
import org.json.JSONObject;

public class Page_point extends AppCompatActivity {
    public Context mContext;
    public Constant constant;
    public Class_point class_point;

    /**
     * Set by mServiceConn when the binding completes and cleared on disconnect. While it is null,
     * calls in buy() or use() throw, and their catch(Exception) blocks only log the failure.
     */
    IInAppBillingService mService;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.page_point);

        mContext = this;

        //Toolbar
        Toolbar toolbar = findViewById( R.id.toolbar );
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setTitle(getString(R.string.page_point_title));
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        Drawable icon = ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_material);
        icon.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP);
        actionBar.setHomeAsUpIndicator(icon);
        //Toolbar//

        /**********Admob**********/
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        /**********Admob**********/

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Pins the explicit package so the bind intent resolves only to the Play Store billing
        // service. BIND_AUTO_CREATE starts that service if it is not running.
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);


        TextView text10 = findViewById( R.id.text10 );
        text10.setText(getString(R.string.page_point_title)+" : ");


        class_point = new Class_point( mContext );
        Class_saveserver class_saveserver = new Class_saveserver(mContext, new Class_saveserver.Callback() {
            @Override
            public void onResult(String result) {
                // The server's reply is inserted as-is between the title and the point unit
                // string.
                text10.setText(getString(R.string.page_point_title)+" : "+result+getString(R.string.page_point_point));
            }
        });
        class_saveserver.setUrl( class_point.getNowPoint() );
        class_saveserver.execute();


        TextView text20 = findViewById( R.id.text20 );
        text20.setText( getString(R.string.page_point_item));

        Button button1 = findViewById( R.id.button1 );
        button1.setText( getString(R.string.page_point_item1));
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each button passes a fixed product id. addPoint later turns that id into a point
                // amount through Class_item_point.
                buy("sakura_1000");
            }
        });

        Button button2 = findViewById( R.id.button2 );
        button2.setText( getString(R.string.page_point_item2));
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buy("sakura_3000");
            }
        });

        Button button3 = findViewById( R.id.button3 );
        button3.setText( getString(R.string.page_point_item3));
        button3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buy("sakura_5000");
            }
        });

        Button button4 = findViewById( R.id.button4 );
        button4.setText( getString(R.string.page_point_item4));
        button4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buy("sakura_10000");
            }
        });


        TextView text30 = findViewById( R.id.text30 );
        text30.setText( Html.fromHtml(getString(R.string.page_point_point2)));

        TextView text40 = findViewById( R.id.text40 );

        constant = new Constant();
        // Shows this device's id so the user can quote it when points move to another device.
        text40.setText(constant.getAndroidID(mContext));

        Button button5 = findViewById( R.id.button5 );
        button5.setText( getString(R.string.page_point_copy));
        // Despite its label, the button opens a mail composer with the device id in the body and a
        // Japanese subject about point transfer, sent through a chooser.
        button5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //メールアプリ起動
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SENDTO);
                intent.setType( "text/plain" );
                intent.setData(Uri.parse("mailto:"+ "info@mail.example" ));
                //件名
                intent.putExtra( Intent.EXTRA_SUBJECT, "ポイント移行について" );
                //本文
                intent.putExtra( Intent.EXTRA_TEXT, "変更前／後のスマホIDです。\n" +
                        "スマホID："+constant.getAndroidID(mContext)+"\n" +
                        "＊）変更前か後かの指定お願いします。");
                //メールアプリ選択ダイアログを表示
                startActivity(Intent.createChooser(intent, null));
            }
        });
    }

    /**
     * Requests a purchase intent for one product through billing API version 3 as an "inapp" item.
     * The developer payload is the device id followed by the current time in yyyy/MM/dd-HH:mm:ss,
     * Japanese locale.
     */
    private void buy(String sku){
        try {
            Constant function = new Constant();
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd-HH:mm:ss", Locale.JAPANESE );
            String EXTRA_DEVELOPER_PAYLOAD = function.getAndroidID(this)+dateFormat.format(calendar.getTime());

            Bundle bundle = mService.getBuyIntent(3, getPackageName(), sku, "inapp", EXTRA_DEVELOPER_PAYLOAD);
            //resultCodeに購入結果が入ってる。0:購入成功、1:キャンセル、7:すでに買ってる
            int resultCode = bundle.getInt("RESPONSE_CODE");
            if( resultCode == 0 ) {
                // 購入処理
                PendingIntent buyIntent = bundle.getParcelable("BUY_INTENT");
                // Launches the purchase UI. Request code 1001 must match the check in
                // onActivityResult, otherwise the result is ignored.
                startIntentSenderForResult( buyIntent.getIntentSender(),
                        1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));

            } else if( resultCode == 1 ) {

                Log.d( "", "購入がキャンセルされた" );

            } else if( resultCode == 7 ) {

                Log.d( "", "既に同じものを購入している" );
            }
        } catch(Exception e) {
            e.printStackTrace();
            Log.d("", "buy unsuccessfully finished." );
        }
    }

    /**
     * Bridges the asynchronous bind: the binder is wrapped as the billing interface on connect and
     * dropped on disconnect.
     */
    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
        }
    };

    /**
     * Fetches every owned "inapp" purchase and consumes each one by its purchase token, so the
     * same product can be bought again.
     */
    private void use(){
        try {
            Bundle ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);
            int response = ownedItems.getInt("RESPONSE_CODE");
            if( response == 0 ) {
                ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                String continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");

                for(int i = 0; i < purchaseDataList.size(); ++i) {
                    String purchaseData = purchaseDataList.get(i);
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");
                    String token = jo.getString("purchaseToken");

                    // A result of 0 means the purchase was consumed; any other code only logs the
                    // product id.
                    int consumePurchaseResult = mService.consumePurchase(3, getPackageName(), token);
                    if( consumePurchaseResult == 0 ) {
                        Log.d( "", sku + "を消費しました。" );
                    }else{
                        Log.d("", sku);
                    }
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbinds only while mService is set. If the service never connected, or disconnected, no
        // unbind happens.
        if(mService != null) {
            unbindService(mServiceConn);
        }
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        // Only the purchase flow started in buy() is handled here; other request codes fall
        // through with no action.
        if( requestCode == 1001 ) {

            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");

            // Only RESULT_OK reads the purchase data. Its productId decides how many points to
            // add.
            if( resultCode == RESULT_OK ) {
                try {
                    JSONObject purchaseDataJson = new JSONObject(purchaseData);
                    String sku = purchaseDataJson.getString("productId");

                    Log.d("","購入成功しました");

                    // Consumes all owned purchases before crediting, but the credit below covers
                    // just the one product returned in this result.
                    use();//買ったものを即消費して、ポイントを加算する

                    addPoint( sku );

                } catch (JSONException e) {
                    Log.d("","Failed to parse purchase data.");
                    e.printStackTrace();
                }
            } else {
                Log.d("", "課金に失敗しました");
            }
        }
    }

    /**
     * Class_item_point.item_point maps the product id to a point amount, and Class_point.addPoint
     * builds the request URL from it. The server reply replaces the balance text in the same
     * format that onCreate uses.
     */
    private void addPoint( String sku ){
        Class_item_point class_item_point = new Class_item_point();

        Class_saveserver class_saveserver = new Class_saveserver(this, new Class_saveserver.Callback() {
            @Override
            public void onResult(String result) {
                TextView text10 = findViewById( R.id.text10 );
                text10.setText(getString(R.string.page_point_title)+" : "+result+getString(R.string.page_point_point));
            }
        });
        class_saveserver.setUrl( class_point.addPoint( class_item_point.item_point(sku) ) );
        class_saveserver.execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow closes this screen instead of navigating to a parent.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
