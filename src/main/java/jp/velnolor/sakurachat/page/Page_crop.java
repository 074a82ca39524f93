/*
 * Crops the image whose URI string arrives in the "original_uri" extra to a square and returns the
 * result to the caller. Pressing the button takes the cropped bitmap, writes it as a JPEG to a new
 * temp file in the app's external pictures directory, and returns the file's FileProvider URI in
 * the "saved_uri" extra with RESULT_OK.
 */
package jp.velnolor.sakurachat.page;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.oginotihiro.cropview.CropUtil;
import com.oginotihiro.cropview.CropView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.velnolor.sakurachat.R;

public class Page_crop extends AppCompatActivity {
    public CropView cropView;
    public Context mcontext;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.page_crop);
        mcontext = this;
        // 呼び出し元からデータを受け取る
        Uri  originalUri = Uri.parse(this.getIntent().getExtras().getString("original_uri"));

        cropView = (CropView) findViewById(R.id.cropView);
        // A 1:1 aspect keeps the crop frame square.
        cropView.of(originalUri).withAspect(1, 1).initialize(this);

        Button button1 = (Button) findViewById(R.id.button1);
        button1.setText(getString(R.string.crop_title));
        button1.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                saveimage();
            }
        });
    }

    private void saveimage(){
        Bitmap bitmap;
        bitmap = cropView.getOutput();

        File photoFile = null;
        try {
            photoFile = createImageFile();
        } catch (IOException ex) {
            // If the file cannot be created, the page stays open and no result is set.
            return;
        }
        String _FileAuthority = "jp.velnolor.sakurachat.crop.fileprovider"; //fileprovider名
        // getUriForFile throws IllegalArgumentException unless this authority and directory are
        // declared for the FileProvider in the manifest.
        Uri savedImageUri = FileProvider.getUriForFile(mcontext, _FileAuthority, photoFile);
        // Writes the bitmap as JPEG at quality 90.
        CropUtil.saveOutput(mcontext, savedImageUri, bitmap, 90);

        Intent intent = new Intent();
        intent.putExtra("saved_uri", savedImageUri);

        setResult(RESULT_OK, intent);
        finish();

    }

    private File createImageFile() throws IOException {
        // 画像ファイル名
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";

        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }
}
