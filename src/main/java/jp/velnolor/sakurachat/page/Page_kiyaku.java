/*
 * Page_unei's onCreate runs first and inflates its layout. Only after that do findViewById calls
 * find unei1 and unei2, whose texts and the bar title are then replaced with the terms text.
 */
package jp.velnolor.sakurachat.page;

import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import jp.velnolor.sakurachat.R;

/**
 * 利用規約。Page_step99 の特記事項のリンクから開く。Page_unei の画面 (toolbar と白い戻る矢印、
 * HTML の本文、バナー広告) に規約のタイトルと本文を出す。
 */
public class Page_kiyaku extends Page_unei {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(getString(R.string.kiyaku_title));
        ((TextView) findViewById(R.id.unei1)).setText(getString(R.string.kiyaku_title));
        ((TextView) findViewById(R.id.unei2)).setText(Html.fromHtml(getString(R.string.kiyaku)));
    }
}
