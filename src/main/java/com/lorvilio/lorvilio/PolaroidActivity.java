/*
 * Camera screen for a single photo. tirar_foto creates foto.jpg in the app's external pictures
 * folder, shares it through FileProvider and starts the camera app. When the capture succeeds,
 * setPic shows a preview scaled to the ImageView and then rewrites the file downsampled. confirmar
 * returns the path and recorded size, or RESULT_CANCELED if no capture succeeded. caminhoFoto is
 * kept across recreation through the saved instance state.
 */
package com.lorvilio.lorvilio;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class PolaroidActivity extends AppCompatActivity {

    /**
     * Every capture uses the same file name, so a new photo overwrites the previous one.
     */
    public String caminhoFoto;
    /**
     * Set from the file's bounds in resimensionar just before it rewrites the file, so these are
     * the dimensions read before that rewrite.
     */
    public int largura_f;
    public int altura_f;

    /**
     * Set only by a successful capture result and reset each time the screen is created.
     */
    public boolean sucesso;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_polaroid);

        sucesso=false;
        // The camera app may run while this screen is destroyed, so the photo path is restored.
        if (savedInstanceState != null) caminhoFoto = savedInstanceState.getString("caminhoFoto");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("caminhoFoto", caminhoFoto);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // A cancelled capture leaves sucesso false, so confirmar reports RESULT_CANCELED.
        if (requestCode == Aux.REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK)
        {
            Log.d("LorviLio","Foto salva");

            setPic();

            sucesso=true;
        }
    }

    /**
     * Downsamples the file in place at JPEG quality 90 and returns true in every case, even after
     * an error. The scale is the smaller of the two integer ratios to the Aux limits. With a
     * 4000x3000 photo and 1000x1000 limits, scaleW is 4, scaleH is 3 and the factor is 3.
     */
    public boolean redimensionar()
    {
        // Get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();

        bmOptions.inJustDecodeBounds = true;

        // With inJustDecodeBounds set, only the width and height are read and no pixels are
        // loaded.
        BitmapFactory.decodeFile(caminhoFoto, bmOptions);

        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;

        Log.d("LorviLio","f:" + caminhoFoto);

        int newWidth = Aux.lagura_foto_max;
        int newHeight = Aux.altura_foto_max;

        int scaleW = photoW / newWidth;
        int scaleH = photoH / newHeight;

        Log.d("LorviLio","photoW:" + photoW + "photoH:" + photoH + "newWidth:" + newWidth + "newHeight:" + newHeight +"["+scaleW+"]" + "["+scaleH+"]" );

        int scaleFactor = Math.min(scaleW, scaleH);

        // Decode the image file into a scaled-down Bitmap
        bmOptions.inJustDecodeBounds = false;
        // A photo smaller than the limits gives a factor of 0, which BitmapFactory treats as 1,
        // meaning no downsampling.
        bmOptions.inSampleSize = scaleFactor;
        bmOptions.inPurgeable = true;

        Bitmap bigmap = BitmapFactory.decodeFile(caminhoFoto,bmOptions);

        FileOutputStream out = null;

        try {
            // Opening the stream truncates the file; this is done after the bitmap is fully in
            // memory, so reading and writing the same path works.
            out = new FileOutputStream(caminhoFoto);
            bigmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    public void confirmar(View view) {
        Intent returnIntent = new Intent();
        if (sucesso) {
            returnIntent.putExtra("CAMINHO_FOTO", caminhoFoto);
            returnIntent.putExtra("LARGURA_FOTO", largura_f);
            returnIntent.putExtra("ALTURA_FOTO", altura_f);
            setResult(Activity.RESULT_OK, returnIntent);
        } else {
            setResult(Activity.RESULT_CANCELED, returnIntent);
        }
        finish();
    }

    /**
     * Creates the folder and an empty file first, because the camera writes into the file URI
     * given to it. createNewFile just returns false if the file already exists.
     */
    public void tirar_foto(View view) {

        String path = getExternalFilesDir(Environment.DIRECTORY_PICTURES) + Aux.DIR_FOTOS_J;
        File dir = new File(path);
        dir.mkdirs();
        path += "foto.jpg";

        Log.d("LorviLio",path);

        caminhoFoto = path;

        File file = new File(path);

        try {
            file.createNewFile();
        } catch (IOException e) {
            Log.d("LorviLio", e.getMessage().toString());
        }

        // The authority string must match the FileProvider declared in the app manifest, or this
        // call throws.
        Uri outputFileUri = FileProvider.getUriForFile(
                this,
                "com.lorvilio.lorvilio.fileprovider",
                file);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
        // The result comes back in onActivityResult under Aux.REQUEST_IMAGE_CAPTURE.
        startActivityForResult(intent, Aux.REQUEST_IMAGE_CAPTURE);
    }

    private void setPic() {
        ImageView imageView = (ImageView) findViewById(R.id.imageViewPreviewFoto);
        // Get the dimensions of the View
        int targetW = imageView.getWidth();
        int targetH = imageView.getHeight();

        // Get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(caminhoFoto, bmOptions);

        // These dimensions come from the full-size file written by the camera.
        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;

        altura_f = photoH;
        largura_f = photoW;
        // Determine how much to scale down the image. A view not laid out yet (screen just
        // recreated) has no size, so the 1024 rule of resimensionar is used instead.
        int scaleFactor = targetW > 0 && targetH > 0 ? Math.min(photoW / targetW, photoH / targetH)
                : Math.min(photoW / Aux.lagura_foto_max, photoH / Aux.altura_foto_max);

        // Decode the image file into a Bitmap sized to fill the view
        bmOptions.inJustDecodeBounds = false;
        // A 4000x3000 photo in a 500x400 view gives ratios 8 and 7 and a factor of 7; the decoder
        // may round it down to a power of two.
        bmOptions.inSampleSize = scaleFactor;
        bmOptions.inPurgeable = true;

        Bitmap bitmap = BitmapFactory.decodeFile(caminhoFoto, bmOptions);
        imageView.setImageBitmap(bitmap);


        // The preview is decoded before the file is rewritten, so it comes from the full camera
        // image.
        resimensionar();
    }

    /**
     * Same downsampling rule as redimensionar, but at JPEG quality 85; it also records the file's
     * size in largura_f and altura_f before writing.
     */
    private void resimensionar() {
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(caminhoFoto, bmOptions);

        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;

        altura_f = photoH;
        largura_f = photoW;

        int scaleFactor = Math.min(photoW / Aux.lagura_foto_max, photoH / Aux.altura_foto_max);
        // Decode the image file into a scaled-down Bitmap
        bmOptions.inJustDecodeBounds = false;
        bmOptions.inSampleSize = scaleFactor;
        bmOptions.inPurgeable = true;

        Bitmap bitmap = BitmapFactory.decodeFile(caminhoFoto, bmOptions);


        File f = new File(caminhoFoto);

        FileOutputStream fOut;
        try {
            // Overwrites the original file; the bitmap has already been decoded into memory, so
            // the same path is both source and target.
            fOut = new FileOutputStream(f);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
            fOut.flush();
            fOut.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
}
