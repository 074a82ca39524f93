/*
 * Shows a single chat image. It reads the "filename" extra, builds a URL with
 * Constant.getImageChat using that name as "id" and a size of "300", and loads it with Picasso.
 */
package jp.velnolor.sakurachat.page;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;

import jp.velnolor.sakurachat.R;
import jp.velnolor.sakurachat.func.Constant;

public class Page_member_image extends AppCompatActivity {
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        //ファイル名を取得
        Intent intent = getIntent();
        String filename = intent.getStringExtra("filename");


        setContentView( R.layout.page_member_image );

        ImageView topbigimage = findViewById(R.id.topbigimage);
        Constant constant = new Constant();
        Map<String, String> map = new HashMap<>();
        map.put("id", filename);
        // The size is passed as the text "300"; the URL format itself is decided inside
        // Constant.getImageChat.
        map.put("size", "300");

        Picasso.get().load(constant.getImageChat(map)).into(topbigimage);
    }
}
