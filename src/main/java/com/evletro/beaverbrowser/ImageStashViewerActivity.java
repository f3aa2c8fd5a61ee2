/*
 * A full-screen viewer for stashed images, stepping through a list of image ids passed in the
 * intent. Each image is stored in two parts: a short leading blob in the database row's "image"
 * column, and the remaining bytes in a file named by the id in the app directory. readFullImage
 * and openImageStream join the two parts, and showImage picks the GIF view or the touch view for
 * the result. The position field indexes idList while browsing and shuffledIds during a slideshow.
 * Slides advance through a Timer posting to a Handler, and RotateImageTask rewrites the thumbnail,
 * head bytes and file in the background.
 */
package com.evletro.beaverbrowser;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.evletro.beaverbrowser.support.ActivityUtils;
import com.evletro.beaverbrowser.support.BrowserDatabase;
import com.evletro.beaverbrowser.support.ImageUtils;
import com.evletro.beaverbrowser.support.StorageUtils;
import com.evletro.beaverbrowser.ui.FrostGifImageView;
import com.evletro.beaverbrowser.ui.TouchImageView;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;

import pl.droidsonroids.gif.GifDrawable;

public class ImageStashViewerActivity extends AppCompatActivity {

    /**
     * Index of the shown image: into idList while browsing, into shuffledIds during a slideshow.
     * showAdjacentImage keeps it within 0..idList.size()-1 by wrapping, and a delete pulls it back
     * by one when it falls past the end.
     */
    private int position;
    /**
     * Copy of idList made by startSlideshow. It is shuffled in place when shufflePref is set, and
     * it stays null until the first slideshow starts.
     */
    private Integer[] shuffledIds;
    /**
     * Ids received from the intent; deleting removes the current entry, so the list can shrink
     * while the activity runs.
     */
    private ArrayList<Integer> idList;
    TouchImageView imageView;
    private FrostGifImageView gifView;
    /**
     * Read by the fling and tap listeners and by the timer task. It is set from the intent extra
     * and by the slideshow dialog, and cleared by stopSlideshow.
     */
    Boolean slideshow;
    /**
     * Replaced with a fresh Timer for every scheduled slide, because a cancelled Timer cannot
     * schedule again.
     */
    private Timer slideshowTimer = new Timer();
    /**
     * Milliseconds between slides; startSlideshow overwrites it with the preference in seconds
     * times 1000, so a preference of 3 gives 3000.
     */
    private long slideshowDelay = 3000;
    /**
     * Created and shown just before each RotateImageTask starts, then dismissed and cleared in its
     * onPostExecute.
     */
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before super.onCreate and setContentView, or
        // requestFeature throws. FLAG_SECURE keeps the window's content out of screenshots and
        // non-secure displays.
        this.requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        super.onCreate(savedInstanceState);

        // The action bar starts hidden and overlays the image; taps toggle it later.
        this.getDelegate().getSupportActionBar().hide();
        this.getDelegate().getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        this.getDelegate().getSupportActionBar().setDisplayShowTitleEnabled(false);
        this.setContentView(R.layout.activity_imagestash_viewer);

        imageView = (TouchImageView) findViewById(R.id.myimageview);
        gifView = (FrostGifImageView) findViewById(R.id.mygifview);

        // The extras are read without a null check, so the caller must supply position, idlist and
        // slideshow.
        Bundle extras = getIntent().getExtras();
        position = extras.getInt("position");
        idList = extras.getIntegerArrayList("idlist");
        slideshow = extras.getBoolean("slideshow");

        //listeners
        imageView.setOnFlingListener(new TouchImageView.OnFlingListener() {
            @Override
            public void onFling(Boolean toRight) {
                if(!slideshow) {
                    hideActionBar(true);
                    showAdjacentImage(toRight);
                }
            }
        });

        // Same behaviour as the touch view's listener, so flings work whichever view is visible.
        gifView.setOnFlingListener(new TouchImageView.OnFlingListener() {
            @Override
            public void onFling(Boolean toRight) {
                if (!slideshow) {
                    hideActionBar(true);
                    showAdjacentImage(toRight);
                }
            }
        });

        // A slideshow starts at index position of its own copy of the ids; normal viewing shows
        // idList at that index.
        if(slideshow)
            startSlideshow(); //immediately start slideshow
        else
            showImage(idList.get(position)); //show tapped image

        // During a slideshow a tap only stops it. Otherwise it toggles the bar, invalidating the
        // menu first so onPrepareOptionsMenu rechecks the rotate item against the view now shown.
        imageView.setOnTapListener(new TouchImageView.OnTapListener() {
            @Override
            public void onTap() {
                if(slideshow)
                    stopSlideshow();
                else {
                    if(getDelegate().getSupportActionBar().isShowing())
                        hideActionBar(false);
                    else {
                        invalidateOptionsMenu();
                        showActionBar(false);
                    }
                }
            }
        });

        gifView.setOnTapListener(new TouchImageView.OnTapListener() {
            @Override
            public void onTap() {
                if(slideshow)
                    stopSlideshow();
                else {
                    if(getDelegate().getSupportActionBar().isShowing())
                        hideActionBar(false);
                    else {
                        invalidateOptionsMenu();
                        showActionBar(false);
                    }
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.imagestash_viewer, menu);
        MenuItem delete = menu.findItem(R.id.viewerActionBar_delete);
        SpannableString deletestr = new SpannableString(getString(R.string.delete));
        // The span covers the whole localized delete title, colouring it with the parsed color.
        deletestr.setSpan(new ForegroundColorSpan(Color.parseColor("#FF4444")),0,getString(R.string.delete).length(), 0);
        delete.setTitle(deletestr);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Rotate is hidden while the GIF view is shown, since RotateImageTask decodes a still
        // bitmap and writes JPEG. It is also hidden once finish has set gifView to null.
        MenuItem rotate = menu.findItem(R.id.viewerActionBar_rotate);
        if(gifView == null)
            rotate.setVisible(false);
        else if(gifView.isShown())
            rotate.setVisible(false);
        else
            rotate.setVisible(true);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnvalue;
        switch (item.getItemId()) {
            // Order: remove the database row, then the file named by the id, then the list entry,
            // then set RESULT_OK. Example: ids [4,7,9] at position 2; deleting 9 leaves [4,7],
            // position drops to 1 and id 7 is shown. Deleting the only remaining id finishes the
            // activity.
            case R.id.viewerActionBar_delete:
                hideActionBar(true);
                MainApplication.searchDatabase.deleteImage(idList.get(position));
                new File(StorageUtils.getAppDirectory(getApplicationContext()).getAbsolutePath() + "/" + String.valueOf(idList.get(position))).delete();
                idList.remove(position);
                setResult(Activity.RESULT_OK);
                if(idList.size() > 0) {
                    if(position >= idList.size())
                        position -= 1;
                    imageView.setImageBitmap(null);
                    showImage(idList.get(position));
                }
                else
                    finish();
                returnvalue = true;
                break;
            case R.id.viewerActionBar_rotate:
                hideActionBar(true);
                // These three labels are compared below to find which option was chosen.
                final CharSequence[] rotateOptions = new CharSequence[] {getString(R.string.clockwise), getString(R.string.cclockwise), getString(R.string.flipimg)};
                AlertDialog.Builder rotateImageDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
                rotateImageDialog.setTitle(getString(R.string.rotateimg));
                rotateImageDialog.setSingleChoiceItems(rotateOptions, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Each choice clears the shown bitmap, shows a spinner that cannot be
                        // cancelled, and passes an angle in degrees to RotateImageTask: 90 for
                        // clockwise, -90 for counter-clockwise, 180 for flip.
                        if(rotateOptions[which] == getString(R.string.clockwise)) {
                            imageView.setImageBitmap(null);
                            progressDialog = new ProgressDialog(ImageStashViewerActivity.this);
                            progressDialog.setTitle(getString(R.string.rotatingimg));
                            progressDialog.setMessage(getString(R.string.dontclose));
                            progressDialog.setIndeterminate(true);
                            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            progressDialog.setCancelable(false);
                            progressDialog.show();
                            new RotateImageTask().execute(90);
                        }
                        else if(rotateOptions[which] == getString(R.string.cclockwise)) {
                            imageView.setImageBitmap(null);
                            progressDialog = new ProgressDialog(ImageStashViewerActivity.this);
                            progressDialog.setTitle(getString(R.string.rotatingimg));
                            progressDialog.setMessage(getString(R.string.dontclose));
                            progressDialog.setIndeterminate(true);
                            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            progressDialog.setCancelable(false);
                            progressDialog.show();
                            new RotateImageTask().execute(-90);
                        }
                        else if(rotateOptions[which] == getString(R.string.flipimg)) {
                            imageView.setImageBitmap(null);
                            progressDialog = new ProgressDialog(ImageStashViewerActivity.this);
                            progressDialog.setTitle(getString(R.string.rotatingimg));
                            progressDialog.setMessage(getString(R.string.dontclose));
                            progressDialog.setIndeterminate(true);
                            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            progressDialog.setCancelable(false);
                            progressDialog.show();
                            new RotateImageTask().execute(180);
                        }
                    }
                });
                rotateImageDialog.create().show();
                returnvalue = true;
                break;
            case R.id.viewerActionBar_slideshow:
                hideActionBar(true);
                // The dialog is offered only with at least two images; with one image this item
                // just hides the bar.
                if (idList.size() > 1){
                    LayoutInflater layoutInflater = LayoutInflater.from(this);
                    View slideshowDialog = layoutInflater.inflate(R.layout.dialog_slideshow, null);
                    EditText delayInput = (EditText) slideshowDialog.findViewById(R.id.slideshow_delay);
                    // The dialog is prefilled from galleryPrefs, with the delay in seconds
                    // (default 3) and shuffle off by default.
                    delayInput.setText(Integer.toString(MainApplication.galleryPrefs.getInt("slideshowdelayPref", 3)));
                    CheckBox shuffle = (CheckBox) slideshowDialog.findViewById(R.id.slideshow_shuffle);
                    shuffle.setChecked(MainApplication.galleryPrefs.getBoolean("shufflePref", false));
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);

                    alertDialogBuilder.setView(slideshowDialog);
                    // set dialog title
                    alertDialogBuilder
                            .setTitle(R.string.slideshow)
                            .setPositiveButton(R.string.start,new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,int id) {

                                    // The views are looked up again through the dialog instead of
                                    // using the outer locals.
                                    EditText delayInput = (EditText) ((AlertDialog) dialog).findViewById(R.id.slideshow_delay);
                                    CheckBox shuffle = (CheckBox) ((AlertDialog) dialog).findViewById(R.id.slideshow_shuffle);

                                    int delayTime;
                                    // Empty, non-numeric or non-positive input becomes 1 second;
                                    // "", "abc", "0" and "-5" all store 1. Both values are
                                    // committed before startSlideshow, which reads them back from
                                    // galleryPrefs.
                                    try {
                                        delayTime = Integer.parseInt(delayInput.getText().toString());
                                    } catch (NumberFormatException e) {
                                        delayTime = 1;
                                    }
                                    if (delayTime <= 0)
                                        delayTime = 1;
                                    MainApplication.galleryPrefs.edit().putInt("slideshowdelayPref", delayTime).commit();
                                    MainApplication.galleryPrefs.edit().putBoolean("shufflePref", shuffle.isChecked()).commit();

                                    // The flag must be true before startSlideshow, because
                                    // showImage schedules the next slide only when it is set.
                                    slideshow = true;
                                    startSlideshow();
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,int id) {
                                    dialog.dismiss();
                                }
                            });

                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
                returnvalue = true;
                break;
            default:
                returnvalue = super.onOptionsItemSelected(item);
                break;
        }
        return returnvalue;
    }

    // hides the action bar if it is showing
    private void hideActionBar(Boolean show) {
        Boolean isVisible = this.getDelegate().getSupportActionBar().isShowing();
        // The argument does not change the outcome: both branches call hide, and only when the bar
        // is showing.
        if(isVisible) {
            if (show)
                this.getDelegate().getSupportActionBar().hide();
            else
                this.getDelegate().getSupportActionBar().hide();
        }
    }

    // shows the action bar if it is hidden
    private void showActionBar(Boolean show) {
        // As in hideActionBar, both branches do the same thing, here calling show.
        if(!this.getDelegate().getSupportActionBar().isShowing()) {
            if (show)
                this.getDelegate().getSupportActionBar().show();
            else
                this.getDelegate().getSupportActionBar().show();
        }
    }

    /**
     * Builds the slideshow order, converts the delay, and shows the image at the current position
     * in that order. The showImage call schedules the next slide, and each later slide schedules
     * its successor the same way.
     */
    public final void startSlideshow() {
        shuffledIds = null;
        shuffledIds = new Integer[idList.size()];
        // toArray returns an Object[], and arraycopy fills the Integer[] with a type check on each
        // element.
        System.arraycopy(idList.toArray(), 0, shuffledIds, 0, idList.size());
        if(MainApplication.galleryPrefs.getBoolean("shufflePref", false))
            Collections.shuffle(Arrays.asList(shuffledIds));
        // For example, a preference of 5 gives 5000 ms.
        slideshowDelay = MainApplication.galleryPrefs.getInt("slideshowdelayPref", 3) * 1000;
        showImage(shuffledIds[position]);
    }

    /**
     * Example: a GIF lasting 1200 ms waits the 3000 ms delay, while a GIF lasting 8000 ms waits
     * 8000 ms so its whole animation plays once.
     */
    private void scheduleNextSlide(long millis) { //with a min of slideshowDelay
        if (millis < slideshowDelay)
            millis = slideshowDelay;

        //the timer task runs off the ui thread, so the next slide is posted through a handler
        final Handler handler = new Handler();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                showAdjacentImage(true);
            }
        };
        // Cancelling the old timer leaves at most one slide pending; a cancelled Timer cannot be
        // reused, so a new one is created.
        slideshowTimer.cancel();
        slideshowTimer.purge();
        slideshowTimer = null;
        slideshowTimer = new Timer();
        slideshowTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                // The flag is checked when the task fires, so a slideshow stopped in the meantime
                // shows no further slide.
                if (slideshow) {
                    handler.post(runnable);
                } else
                    cancel();
            }
        }, millis);

    }

    /**
     * When shuffled, position is mapped from shuffledIds back to that id's index in idList so
     * browsing continues from the image on screen. Example: idList [4,7,9], shuffledIds [9,4,7],
     * position 0 showing 9; afterwards position becomes 2.
     */
    public final void stopSlideshow() {
        slideshowTimer.cancel();
        slideshow = false;
        if(MainApplication.galleryPrefs.getBoolean("shufflePref", false)) {
            int i = shuffledIds[position];
            for(int j=0; j < idList.size(); j++) {
                if(idList.get(j) == i) {
                    position = j;
                    break;
                }
            }
        }
        Toast.makeText(getApplicationContext(), getString(R.string.slidecancel), Toast.LENGTH_SHORT).show();
    }

    /**
     * Both views are null once finish has run, so a late fling or queued slide does nothing.
     * Example with three ids: forward from index 2 wraps to 0, and backward from index 0 wraps to
     * 2.
     */
    public final void showAdjacentImage(Boolean forward) {
        if(imageView != null && gifView != null) {
            int animation = R.anim.slide_in_left;
            if (forward) {
                animation = R.anim.slide_in_right;
                if (position < idList.size() - 1) //next picture
                    position += 1;
                else //wrap around to the first picture
                    position = 0;
            } else {
                animation = R.anim.slide_in_left;
                if (position > 0) //previous picture
                    position -= 1;
                else //wrap around to the last picture
                    position = idList.size() - 1;
            }
            // Both views are cleared before the slide-in animation so the previous image does not
            // show during it.
            imageView.setImageBitmap(null);
            gifView.setImageBitmap(null);
            Animation slide_in = AnimationUtils.loadAnimation(getApplicationContext(), animation);
            View topLayout = findViewById(R.id.rel_pictureviewer_whole);
            topLayout.startAnimation(slide_in);
            if(shuffledIds != null && slideshow)
                showImage(shuffledIds[position]);
            else
                showImage(idList.get(position));
        }
    }

    /**
     * Runs off the UI thread and reads idList and position from the activity, so both must not
     * change while it runs. It returns 0 when the rotated image has replaced the old one and 1
     * otherwise.
     */
    private final class RotateImageTask extends AsyncTask<Integer, Void, Integer> {

        @Override
        protected Integer doInBackground(Integer... rotation) {

            //thumbnail
            byte[] data = MainApplication.searchDatabase.getThumbnail(idList.get(position));
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inDither = true;
            options.inPurgeable = true;
            Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            Matrix matrix = new Matrix();
            // createBitmap applies the matrix with filtering on; for 90 and -90 the width and
            // height swap.
            matrix.postRotate(rotation[0]);
            Bitmap rotatedBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
            bmp.recycle();

            // The rotated thumbnail is kept in baos until the file is replaced. Closing a
            // ByteArrayOutputStream has no effect, so toByteArray still works later.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            rotatedBitmap.recycle();
            try {
                baos.close();
            } catch (IOException e) {
            }


            //saved image
            byte[] imageData = readFullImage(idList.get(position), loadImageBlob(idList.get(position)));
            BitmapFactory.Options imageOptions = new BitmapFactory.Options();
            imageOptions.inDither = true;
            imageOptions.inPurgeable = true;
            Bitmap imageBitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, imageOptions);
            Matrix imageMatrix = new Matrix();
            imageMatrix.postRotate(rotation[0]); //90/-90/180
            Bitmap rotatedImage = Bitmap.createBitmap(imageBitmap, 0, 0, imageBitmap.getWidth(), imageBitmap.getHeight(), imageMatrix, true);
            imageBitmap.recycle();

            ByteArrayOutputStream imageStream = new ByteArrayOutputStream();
            rotatedImage.compress(Bitmap.CompressFormat.JPEG, 100, imageStream);
            rotatedImage.recycle();
            byte[] rotatedJpeg = imageStream.toByteArray();
            try {
                imageStream.close();
            } catch (IOException e) {
            }


            //the first 10 bytes go into the database, the rest into the file
            byte[] headBytes = new byte[10];
            System.arraycopy(rotatedJpeg, 0, headBytes, 0, 10);
            BrowserDatabase database = MainApplication.searchDatabase;
            int id = idList.get(position);
            ContentValues values = new ContentValues();
            // The values are only applied after the new file has been renamed into place.
            values.put("image", headBytes);


            //old file
            File file = new File(StorageUtils.getAppDirectory(getApplicationContext()).getAbsolutePath() + "/" + String.valueOf(idList.get(position)));

            //save as jpeg beside the old file; the row and the old file change only once it is written
            File appFolder = StorageUtils.createAppFolder(getApplicationContext());
            if(appFolder != null) {
                if(appFolder.canWrite()) {
                    // A temporary name made from the id plus ".rotated", so id 12 writes
                    // "12.rotated" beside the file "12".
                    File rotatedFile = new File(appFolder,"" + String.valueOf(idList.get(position)) + ".rotated");

                    try {
                        FileOutputStream fout = new FileOutputStream(rotatedFile);
                        try {
                            byte[] fullImage = new byte[rotatedJpeg.length - 10];
                            System.arraycopy(rotatedJpeg, 10, fullImage, 0, rotatedJpeg.length - 10);
                            fout.write(fullImage);
                        } finally {
                            fout.close();
                        }
                        //replace the old file
                        if (rotatedFile.renameTo(file)) {
                            // The row's head bytes are updated by id first, then the thumbnail is
                            // replaced with the rotated one.
                            database.database.update("images", values, "_id=?", new String[]{String.valueOf(id)});
                            MainApplication.searchDatabase.setThumbnail(idList.get(position), baos.toByteArray());
                            return 0;
                        }
                    } catch (FileNotFoundException e) {
                    } catch (IOException e) {
                    }
                    // Reached when writing throws or renameTo returns false; the old file, row and
                    // thumbnail are left as they were.
                    rotatedFile.delete();
                }
            }

            // 0 only once the rotated image is in place; otherwise the image stays as it was.
            return 1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            progressDialog.dismiss();
            progressDialog = null;
            if(result == 0) {
                showImage(idList.get(position));
                Toast.makeText(getApplicationContext(), getString(R.string.rotatedone), Toast.LENGTH_SHORT).show();
                setResult(Activity.RESULT_OK);
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.sderr), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Called only for configuration changes the activity handles itself instead of being
     * recreated.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        imageView.setImageByteArray(null);
    }

    @Override
    public boolean onSearchRequested() {
        // Returning false stops the search key from opening search.
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean returnvalue;
        // Back first hides a showing action bar and consumes the key; only when the bar is hidden
        // does it get default handling, which leaves the viewer.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            if(this.getDelegate().getSupportActionBar().isShowing()) {
                hideActionBar(true);
                returnvalue = true;
            }
            else {
                returnvalue = super.onKeyDown(keyCode, event);
            }
        }
        else {
            returnvalue = super.onKeyDown(keyCode, event);
        }
        return returnvalue;
    }

    @Override
    protected void onStart() {
        // The viewer closes when MainActivity has no instance or the stashes are not unlocked.
        // super.onStart still runs afterwards, as the framework requires.
        ActivityUtils.activityShown = true;
        if(MainActivity.instance == null || !MainActivity.stashesUnlocked) {
            finish();
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // finish clears activityShown beforehand, so leaving through finish passes false here,
        // while going to the background without finishing passes true.
        ActivityUtils.onHomeKeyPressed(ActivityUtils.activityShown, getSharedPreferences("BrowserPreferences", Context.MODE_PRIVATE).getBoolean("runBackgroundPref", false));
    }

    @Override
    public void finish() {
        // Clearing the flag, cancelling the timer and nulling both views makes showAdjacentImage
        // do nothing afterwards.
        ActivityUtils.activityShown = false;
        if(slideshowTimer != null)
            slideshowTimer.cancel();
        if(imageView != null) {
            imageView.setImageBitmap(null);
            imageView = null;
        }
        if(gifView != null) {
            gifView.setImageBitmap(null);
            gifView = null;
        }
        super.finish();
    }

    /**
     * The parameter receives an image id from idList or shuffledIds, not an index. Returns the
     * row's "image" blob and closes the cursor.
     */
    private byte[] loadImageBlob(int pos) {
        Cursor imageCursor = null;
        if(MainApplication.searchDatabase != null)
            imageCursor = MainApplication.searchDatabase.getImage(pos);
        else
            finish();
        // The cursor is assumed to hold a row. If the database is null, the activity finishes, but
        // imageCursor stays null and this call still runs.
        imageCursor.moveToFirst();
        final byte[] bytes = imageCursor.getBlob(imageCursor.getColumnIndex("image"));
        imageCursor.close();
        return bytes;
    }

    /**
     * The view is chosen by checking the stored blob with ImageUtils.isGif. A GIF is streamed into
     * a GifDrawable and times its slide by its duration; a still image is decoded from the full
     * byte array and waits slideshowDelay. A failed load shows a toast and schedules nothing, so a
     * running slideshow stays on that image until a tap stops it.
     */
    private void showImage(int pos) {
        byte[] bytes = loadImageBlob(pos);
        byte[] fullsize = null;
        if(ImageUtils.isGif(bytes)) {
            // Only one view is visible at a time; onPrepareOptionsMenu reads gifView.isShown() to
            // hide rotate.
            imageView.setVisibility(View.GONE);
            gifView.setVisibility(View.VISIBLE);
            try {
                GifDrawable animatedGif;
                BufferedInputStream fullsizeGif = openImageStream(pos, bytes);
                if(fullsizeGif != null) {
                    animatedGif = new GifDrawable(fullsizeGif);
                    gifView.setImageDrawable(animatedGif);
                    if(slideshow)
                        scheduleNextSlide(animatedGif.getDuration());
                }
                else
                    Toast.makeText(getApplicationContext(), getString(R.string.errcorrupted), Toast.LENGTH_SHORT).show();
            }
            catch (OutOfMemoryError er) {
                Toast.makeText(getApplicationContext(), getString(R.string.errmemory), Toast.LENGTH_SHORT).show();
            }
            catch (IOException e) {
                Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
        else {
            imageView.setVisibility(View.VISIBLE);
            gifView.setVisibility(View.GONE);
            fullsize = readFullImage(pos, bytes);
            if(fullsize != null) {
                imageView.setImageByteArray(fullsize);
                if(slideshow)
                    scheduleNextSlide(slideshowDelay);
            }
            else
                Toast.makeText(getApplicationContext(), getString(R.string.errcorrupted), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns null when the id has no file or reading fails; otherwise it returns the blob bytes
     * followed by the file contents. Example: a 10-byte blob and a 49,990-byte file give 50,000
     * bytes, read in 64 KiB chunks.
     */
    private byte[] readFullImage(int pos, byte[] loadBlob) {
        byte[] fullSize=null;
        //the full image is the blob from the database followed by the rest stored in the file
        File file;
        File localpath = StorageUtils.getAppDirectory(getApplicationContext());
        file = new File(localpath.getAbsolutePath() + "/" + String.valueOf(pos));

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            if (file.exists()) {
                FileInputStream fis = new FileInputStream(file);

                // The blob is written first, matching the split made by RotateImageTask.
                bos.write(loadBlob, 0, loadBlob.length);
                byte[] buf = new byte[1024 * 64];
                for (int readNum; (readNum = fis.read(buf)) != -1;) {
                    bos.write(buf, 0, readNum);
                }
                bos.size();
                fullSize = bos.toByteArray();
                bos.close();
                fis.close();
            }
        } catch (IOException io) {
            fullSize = null;
        }

        return fullSize;
    }

    /**
     * Joins the same two parts lazily with a SequenceInputStream: the blob through a
     * ByteArrayInputStream, then the file. Returns null when there is no file or it cannot be
     * opened.
     */
    private BufferedInputStream openImageStream(int pos, byte[] loadBlob) {
        BufferedInputStream stream;
        //the blob from the database is followed by the rest stored in the file
        File file;
        File localpath = StorageUtils.getAppDirectory(getApplicationContext());
        file = new File(localpath.getAbsolutePath() + "/" + String.valueOf(pos));

        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        if (file.exists()) {
            stream = null;
            try {
                FileInputStream fis = new FileInputStream(file);
                bos.write(loadBlob, 0, loadBlob.length);
                Enumeration<InputStream> streamsEnum = Collections.enumeration(Arrays.asList(new InputStream[] {new ByteArrayInputStream(loadBlob), fis}));
                InputStream sequence = new SequenceInputStream(streamsEnum);
                // The buffer size is blob length plus file length, for example 10 + 49,990 =
                // 50,000 bytes, so the whole image fits in one buffer.
                stream = new BufferedInputStream(sequence, loadBlob.length + (int) file.length());
            } catch (IOException io) {
            }
        }
        else {
            stream = null;
        }

        return stream;
    }

}
