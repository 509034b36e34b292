/*
 * Shows the messages stored under today's date node in the Firebase Realtime Database and lets the
 * user add, edit or delete them. onCreate attaches a child listener to the node named by the
 * current date in dd-MM-yyyy form. Each add, change or remove event goes through fetchData,
 * changeItem or deleteItem, which update newsList and rebuild the adapter through updateUI, newest
 * first. The floating button opens the dialog from createNewListItem. A picture picked from the
 * gallery or taken with the camera comes back through onActivityResult, which uploads it as a JPEG
 * to Firebase Storage and records its name and URL in the shared listItem before Save writes it.
 * Edits and deletes only write to the database; the list changes when the listener reports those
 * writes back.
 */
package com.zennevan.pinnebergerleben;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.zennevan.pinnebergerleben.app.AppController;
import com.zennevan.pinnebergerleben.model.FireBaseMessage;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FireBaseActivity extends AppCompatActivity{

    /**
     * Holds this activity so anonymous listeners can pass it as the Context for dialogs; set in
     * onCreate.
     */
    FireBaseActivity fireBaseActivity = null;
    static final String TAG = "FireBaseActivity";
    private FireBaseListAdapter adapter;
    private ListView listView;

    /**
     * Backing list passed to every adapter built in updateUI; only the listener callbacks change
     * it, through fetchData, changeItem and deleteItem.
     */
    private List<FireBaseMessage> newsList = new ArrayList<>();

    DatabaseReference mDB;
    /**
     * Node named by today's date, fixed when onCreate runs; the listener, edits, deletes and key
     * back-fills all use it.
     */
    DatabaseReference mListItemRef;
    ChildEventListener childListener;

    /**
     * One draft object reused for every new post: createNewListItem clears its picture fields,
     * onActivityResult sets the picture name and URL, and Save fills in the rest before writing
     * it.
     */
    final FireBaseMessage listItem = new FireBaseMessage();

    /**
     * Request code for the camera permission; the storage permission request uses the literal 2.
     */
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 10;
    /**
     * Distinguishes gallery results from camera results in onActivityResult.
     */
    final int PICK_IMAGE_REQUEST = 111;
    final int PICK_IMAGE_REQUEST_CAMERA = 112;
    /**
     * Uri of the last picked or captured image; onActivityResult sets it and the upload callback
     * reads it.
     */
    Uri filePath;

    ImageView imgView;
    ProgressDialog pd;
    /**
     * Absolute path of the temp file made by createImageFile; onActivityResult turns it into
     * filePath for camera results.
     */
    String mCurrentPhotoPath;
    String imagePathCam = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fire_base);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        fireBaseActivity = this;

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createNewListItem();
            }
        });


        // The launching intent must carry extras with a "title" string, because getExtras()
        // returns null when there are none.
        setTitle(getIntent().getExtras().getString("title"));

        listView = (ListView) findViewById(R.id.list_alert);

        // The ListView gets an adapter only in updateUI, so it stays empty until the first child
        // event arrives.
        adapter = new FireBaseListAdapter(this, newsList, R.layout.list_row_fire_base, false);

        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                v.setSelected(true);
                final FireBaseMessage item = (FireBaseMessage) parent.getItemAtPosition(position);

                // NUR EIGENE LISTITEMS KÖNNEN GEÄNDERT UND GELÖSCHT WERDEN
                if (item.getAppID().compareTo(AppController.getInstance().uniqAppID) == 0) {
                    // Editing reuses the new-item dialog layout, but its picture buttons get no
                    // listeners on this path, so only the text can change.
                    AlertDialog.Builder builder = new AlertDialog.Builder(fireBaseActivity);
                    View dView = LayoutInflater.from(fireBaseActivity).inflate(R.layout.dialog_get_list_item, null);
                    builder.setView(dView);

                    final EditText contentInput = (EditText) dView.findViewById(R.id.editContent);
                    final ImageView userImg = (ImageView) dView.findViewById(R.id.imgView);
                    // The attached picture is shown only when the item has a non-empty URL.
                    if (item.getUserpicUrl() != null && item.getUserpicUrl().length() != 0) {
                        Picasso.with(getApplicationContext()).load( item.getUserpicUrl()).into(userImg);
                        userImg.setVisibility(View.VISIBLE);
                    }


                    contentInput.setText(item.getContent());

                    builder.setTitle("Bearbeiten")
                            .setCancelable(true)
                            .setNeutralButton("Speichern", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    item.setContent(contentInput.getText().toString());

                                    // Writes the whole item map back under its key; the list entry
                                    // itself changes only when onChildChanged passes the update to
                                    // changeItem.
                                    mListItemRef.child(item.getKey()).updateChildren(item.toMap());



                                    dialog.dismiss();
                                }
                            }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).setPositiveButton("Löschen", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            System.out.println("ITEMKEY " + item.getKey() );
                            // The row disappears only when onChildRemoved calls deleteItem.
                            mListItemRef.child(item.getKey()).removeValue();
                        }
                    }).create().show();
                }

            }
        };
        listView.setOnItemClickListener(itemClickListener);

        mDB = FirebaseDatabase.getInstance().getReference();
      // Uses the same date pattern as createNewListItem, so posts saved today land in the node
      // this listener watches.
      SimpleDateFormat sDate = new SimpleDateFormat("dd-MM-yyyy");
        String currentDate = sDate.format(new java.util.Date());
        mListItemRef = mDB.child(currentDate);
        // The listener is kept in childListener so onDestroy can detach it; Firebase calls
        // onChildAdded once for each child already present, then for each new one.
        childListener = mListItemRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot child, String previousChildKey) {
                Log.d(TAG + "Added", child.getValue(FireBaseMessage.class).toString());
                fetchData(child);
            }

            @Override
            public void onChildChanged(DataSnapshot child, String previousChildKey) {
                Log.d(TAG + "Changed", child.getValue(FireBaseMessage.class).toString());
                changeItem(child);
            }

            @Override
            public void onChildRemoved(DataSnapshot child) {
                Log.d(TAG + "Removed", child.getValue(FireBaseMessage.class).toString());
                deleteItem(child);
            }

            // Moves are only logged; updateUI re-sorts by createDate on every other change anyway.
            @Override
            public void onChildMoved(DataSnapshot child, String previousChildKey) {
                Log.d(TAG + "Moved", child.getValue(FireBaseMessage.class).toString());
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.d(TAG + "Cancelled", databaseError.toString());
            }
        });

    }

    public void createNewListItem() {

        SimpleDateFormat sDate = new SimpleDateFormat("dd-MM-yyyy");
        String currentDate = sDate.format(new java.util.Date());


        // These requests do not wait for an answer and no result callback is overridden, so the
        // dialog below opens whatever the user decides.
        if (ActivityCompat.checkSelfPermission(FireBaseActivity.this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(FireBaseActivity.this,
                        new String[]{Manifest.permission.CAMERA},
                        MY_PERMISSIONS_REQUEST_CAMERA);


        }

        if (ActivityCompat.checkSelfPermission(FireBaseActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(FireBaseActivity.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    2);


        }

        // Clears picture fields left over from the previous post, so a new upload gets a fresh
        // UUID name and a post without a picture saves a null URL.
        listItem.setUserpicUrl(null);
        listItem.setUserpicName(null);

        // push() makes a unique key on the client without writing anything; Save writes the post
        // under this key, and fetchData later copies the key into the stored item.
        String newReportKey = FirebaseDatabase.getInstance().getReference().child(currentDate).push().getKey();

        // Set up the input
        final View dView = LayoutInflater.from(this).inflate(R.layout.dialog_get_list_item, null);


        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dView);

        final EditText contentInput = (EditText) dView.findViewById(R.id.editContent);
        Button chooseImgBtn = (Button) dView.findViewById(R.id.chooseImg);
        Button takeImgBtn = (Button) dView.findViewById(R.id.chooseImgCam);
        imgView = (ImageView) dView.findViewById(R.id.imgView);
        // Stays hidden until onActivityResult loads a picture into it.
        imgView.setVisibility(View.GONE);

        pd = new ProgressDialog(this);
        pd.setMessage("Uploading....");

        chooseImgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_PICK);
                startActivityForResult(Intent.createChooser(intent, "Select Image"), PICK_IMAGE_REQUEST);
            }
        });
        takeImgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dispatchTakePictureIntent();
            }
        });


        // Cancel deletes a picture that was already uploaded for this draft, because the upload
        // runs as soon as a picture is chosen, before Save.
        builder.setCancelable(false).setTitle("Ich melde.....").setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // LÖSCHE HOCHGELADENES BILD auf den Server

                StorageReference storageRef = FirebaseStorage.getInstance().getReferenceFromUrl("gs://your-project-id.appspot.com");

                String userpicName = listItem.getUserpicName();
                if (userpicName != null && userpicName.length() != 0) {
                    // Only a name set by onActivityResult is deleted; with no picture nothing is
                    // sent, and the outcome of the delete task is not checked.
                    storageRef.child(userpicName).delete();
                }

            }
        }).setPositiveButton("Speichern", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                String content = contentInput.getText().toString();

                // With a known location, the post stores the coordinates and a Google Static Maps
                // URL centered on them with a red marker, zoom 16 and size 600x300. Without one,
                // the coordinates are 0.0 and the map is hidden.
                if(AppController.getInstance().userLocation != null) {
                    listItem.setLat(AppController.getInstance().userLocation.getLatitude());
                    listItem.setLon(AppController.getInstance().userLocation.getLongitude());
                    String mapImageUrl = "https://maps.googleapis.com/maps/api/staticmap?center=" + listItem.getLat() + "," + listItem.getLon() + "&markers=color:red%7Clabel:S%7C" + listItem.getLat() + ","+ listItem.getLon() + "&zoom=16&size=600x300" + "&key=YOUR_GOOGLE_MAPS_API_KEY";
                    System.out.println("MAPIMAGEURL " + mapImageUrl);
                    listItem.setMappicture(mapImageUrl);
                    listItem.setShowMap(true);
                } else
                {
                    listItem.setLat(0.0);
                    listItem.setLon(0.0);
                    listItem.setMappicture("");
                    listItem.setShowMap(false);
                }

                        // A missing user picture falls back to a default image URL, and a missing
                        // name falls back to "Anonym".
                        listItem.setThumbnailUrl(AppController.getInstance().userPic == null ? "http://news-app.example/img/no-user.png" : AppController.getInstance().userPic);
                        listItem.setAuthor(AppController.getInstance().username == null ? "Anonym" : AppController.getInstance().username);
                        listItem.setContent(content);
                        listItem.setAppID(AppController.getInstance().uniqAppID);
                        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
                        // createDate is the value sortList orders by; newsDate is only display
                        // text in dd.MM.yyyy HH:mm form.
                        listItem.setCreateDate(new Date());
                        listItem.setNewsDate(dateFormat.format(new java.util.Date()));
                        Map<String, Object> postValues = listItem.toMap();
                        Map<String, Object> childUpdates = new HashMap<>();
                        SimpleDateFormat sDate = new SimpleDateFormat("dd-MM-yyyy");
                        String currentDate = sDate.format(new java.util.Date());
                        // A "/date/key" path passed to updateChildren writes only this post and
                        // leaves the other posts of the day untouched.
                        childUpdates.put("/" + currentDate + "/" + newReportKey, postValues);
                        // The write is not awaited; the new post appears in the list through
                        // onChildAdded.
                        FirebaseDatabase.getInstance().getReference().updateChildren(childUpdates);

                    }


        }).create().show();
    }
    private void dispatchTakePictureIntent() {
        // Nothing happens if no camera app can handle the intent or the file cannot be created.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go

            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The authority must match a FileProvider declared for this package. The camera
                // writes the full photo into this file, so onActivityResult reads
                // mCurrentPhotoPath instead of the returned data.
                Uri photoURI = FileProvider.getUriForFile(this,
                        "com.zennevan.pinnebergerleben",
                        photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);


                startActivityForResult(takePictureIntent, PICK_IMAGE_REQUEST_CAMERA);
            }
        }
    }
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // createTempFile adds random characters after this timestamp prefix, so two shots in the
        // same second still get different files.
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Kept for onActivityResult, which receives no path from the camera.
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }
    @Override
    protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        System.out.println("onActivityResult " + resultCode + " RCODE-1");
        System.out.println("onActivityResult DATA " + data);

        // A camera result is recognised by its request code and the saved path. Any other OK
        // result takes its Uri from data. If neither case applies, filePath keeps its earlier
        // value.
        if(requestCode == PICK_IMAGE_REQUEST_CAMERA && resultCode == RESULT_OK && mCurrentPhotoPath != null)  {
            File f = new File(mCurrentPhotoPath);
            filePath = Uri.fromFile(f);
        }
        else if(resultCode==RESULT_OK){
            if(data!=null && data.getData()!=null){
                filePath = data.getData();
                System.out.println("Filepath " + filePath);
            }
        }

        try {
            // The decoded bitmap is not kept; if the Uri cannot be read this throws, and the catch
            // below skips both loading and upload.
            MediaStore.Images.Media.getBitmap(getContentResolver(), filePath);
            // The upload starts only after Picasso has shown the image, and it encodes the
            // displayed drawable rather than the original file.
            Picasso.with(getApplicationContext()).load(filePath).into(imgView, new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {
                    imgView.setDrawingCacheEnabled(true);
                    imgView.setVisibility(View.VISIBLE);
                    StorageReference storageRef = FirebaseStorage.getInstance().getReferenceFromUrl("gs://your-project-id.appspot.com");

                    if (filePath != null) {
                        pd.show();

                        String userpicName = listItem.getUserpicName();
                        // Reusing the draft's name means a second picture overwrites the same
                        // Storage object; a new UUID name is made only when none exists.
                        if(userpicName == null || userpicName.length() == 0) {
                            userpicName = UUID.randomUUID().toString() + ".jpg";
                            listItem.setUserpicName(userpicName);
                        }

                        StorageReference ref = storageRef.child(userpicName);
                        Bitmap bitmap=((BitmapDrawable)imgView.getDrawable()).getBitmap();
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        //Compress image to lower quality scale 1 - 100
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 60, baos);
                        byte[] byteArray = baos.toByteArray();
                        ref.putBytes(byteArray)
                                .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                                    @Override
                                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                                        pd.dismiss();
                                        Toast.makeText(FireBaseActivity.this, "Upload successful", Toast.LENGTH_SHORT).show();
                                        // Save has to come after this callback for the post to
                                        // carry the picture URL.
                                        Uri downloadUrl = taskSnapshot.getDownloadUrl();
                                        listItem.setUserpicUrl(downloadUrl.toString());
                                    }
                                })
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception exception) {
                                        // After a failure the name stays set, so Cancel still
                                        // deletes it and a retry reuses it.
                                        pd.dismiss();
                                        Toast.makeText(FireBaseActivity.this, "Upload Failed -> " + exception, Toast.LENGTH_SHORT).show();
                                    }
                                });

                    } else {
                        Toast.makeText(FireBaseActivity.this, "Select an image", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onError() {

                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    public void deleteItem(DataSnapshot post) {
        // Scans newsList for the snapshot's key, removes each match and rebuilds the view after
        // each removal.
        String key = post.getKey();
        for (int i = 0; i < newsList.size(); i++) {
            if (newsList.get(i).getKey().compareTo(key) == 0) {
                newsList.remove(i);
                updateUI();
            }
        }
  }

    public void sortList() {

        Collections.sort(newsList, new Comparator<FireBaseMessage>(){
            @Override
            public int compare(FireBaseMessage f1, FireBaseMessage f2) {
                // Comparing f2 to f1 reverses the natural order, so the newest createDate comes
                // first.
                return  f2.getCreateDate().compareTo(f1.getCreateDate());
            }
        });


    }

    public void changeItem(DataSnapshot post) {
        FireBaseMessage firebaseMessage = post.getValue(FireBaseMessage.class);
        String key = post.getKey();
        int len = newsList.size();
        for (int i = 0; i < len; i++) {
            // Only content and showMap are copied into the existing entry, and the loop stops at
            // the first match; the entry's other fields keep their old values.
            if (newsList.get(i).getKey().compareTo(key) == 0) {
                newsList.get(i).setContent(firebaseMessage.getContent());
                newsList.get(i).setShowMap(firebaseMessage.isShowMap());
                updateUI();
                break;
            }
        }

    }

    private void fetchData(DataSnapshot dataSnapshot) {

        FireBaseMessage firebaseMessage = dataSnapshot.getValue(FireBaseMessage.class);
        String key = dataSnapshot.getKey();
        boolean newKey = false;
        // A post written by Save has no stored key, so the snapshot key is written back into it;
        // that write returns through onChildChanged to changeItem. Posts that already hold a key
        // skip the write.
        if(firebaseMessage.getKey() == null || firebaseMessage.getKey().length() == 0) {
          newKey = true;
        }
        firebaseMessage.setKey(key);
        newsList.add(firebaseMessage);

        updateUI();

        if(newKey)
            mListItemRef.child(firebaseMessage.getKey()).updateChildren(firebaseMessage.toMap());
    }

    private void updateUI() {
        sortList();
        // Sorts in place, then attaches a new adapter over the same list so the ListView redraws
        // every row.
        adapter = new FireBaseListAdapter(this, newsList, R.layout.list_row_fire_base, false);
        listView.setAdapter(adapter);
    }

    @Override
    protected void onDestroy() {
        // Detaches the listener so no callbacks reach this activity's list after it is destroyed.
        mListItemRef.removeEventListener(childListener);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        System.out.println("BACKPRESSED");
        super.onBackPressed();


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // The up arrow enabled in onCreate behaves the same as the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:return super.onOptionsItemSelected(item);
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {


        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // This screen uses the shared main menu with the search, notifications and map items
        // hidden.
        MenuItem search = menu.findItem(R.id.action_search);
        search.setVisible(false);

        MenuItem notify = menu.findItem(R.id.actionNotifications);
        notify.setVisible(false);

        MenuItem map = menu.findItem(R.id.action_map);
        map.setVisible(false);

        return true;
    }
}
