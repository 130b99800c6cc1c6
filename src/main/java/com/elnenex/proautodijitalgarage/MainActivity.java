/*
 * Runs the home screen of a garage customer app: it attaches live Firebase Realtime Database
 * listeners under the user's node and under Bookings, and redraws the vehicle pager, welcome text,
 * pending-approval badge and recent-activity list whenever those paths change. onCreate must look
 * up the views and set currentUserId and mUserRef before the listener methods run, because those
 * methods build their paths from them and write into the views; onDestroy detaches the same five
 * listeners. The vehicle pager shares vehicleList with its adapter and publishes the chosen car
 * through the static SELECTED_VEHICLE_ID, which the booking, live-status and emergency buttons
 * require to be non-empty. A new car photo goes from the gallery picker through a Cloudinary
 * upload and a remove.bg cutout back into the vehicle's carPhoto field, and an approved order's
 * raw map is drawn into a one-page PDF invoice.
 */
package com.elnenex.proautodijitalgarage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.cloudinary.Cloudinary;
import com.cloudinary.utils.ObjectUtils;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.elnenex.proautodijitalgarage.Activities.AdditionalServiceActivity;
import com.elnenex.proautodijitalgarage.Activities.BookingActivity;
import com.elnenex.proautodijitalgarage.Activities.EmergencyActivity;
import com.elnenex.proautodijitalgarage.Activities.HistoryActivity;
import com.elnenex.proautodijitalgarage.Activities.LiveStatusActivity;
import com.elnenex.proautodijitalgarage.Activities.OffersActivity;
import com.elnenex.proautodijitalgarage.Activities.SparePartsActivity;

import eightbitlab.com.blurview.BlurView;
import eightbitlab.com.blurview.RenderEffectBlur;
import eightbitlab.com.blurview.RenderScriptBlur;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private TextView tvWelcomeEn, tvWelcomeAr,notiNumber, tvRecentActivityTitle;
    private RecyclerView rvRecentActivity;
    private ViewPager2 vpVehicles;
    private LinearLayout layDots;
    private VehiclePagerAdapter vehicleAdapter;

    /**
     * Shared by reference with VehiclePagerAdapter, so it is cleared and refilled in place rather
     * than replaced; the adapter shows one card per entry plus a trailing add card.
     */
    private List<VehicleModel> vehicleList = new ArrayList<>();
    private DatabaseReference mUserRef;
    private RecentActivityAdapter activityAdapter;
    /**
     * currentUserName keeps its default until the user node has a fullName, and it is printed as
     * the Billed To name on invoices.
     */
    private String currentUserId, currentUserName = "Valued Customer";

    private static final String TAG = "DijitalGarage";

    /**
     * Vehicle whose photo is being replaced, kept between opening the gallery and
     * onActivityResult; empty means no upload is pending.
     */
    private String pendingUploadVehicleId = "";
    /**
     * Request code for the gallery pick, matched again in onActivityResult.
     */
    private static final int PICK_IMAGE_REQUEST = 101;
    // The system property cloudinary.upload_prefix points uploads at another host (https://api.cloudinary.com by default).
    private Cloudinary cloudinary = new Cloudinary(ObjectUtils.asMap("cloud_name","YOUR_CLOUD_NAME", "api_key", "YOUR_CLOUDINARY_API_KEY", "api_secret", "YOUR_CLOUDINARY_API_SECRET", "upload_prefix", System.getProperty("cloudinary.upload_prefix", "https://api.cloudinary.com")));

    /**
     * Sent as the X-Api-Key header by removeBackground.
     */
    private static final String REMOVE_BG_API_KEY = "YOUR_REMOVE_BG_API_KEY";
    private static final String REMOVE_BG_API_URL = "https://api.remove.bg/v1.0/removebg";

    /**
     * Static, so its value outlives this activity instance; here it is set from the pager's
     * current page and checked by three buttons before they navigate.
     */
    public static String SELECTED_VEHICLE_ID = "";
    // Guard to prevent dialog stacking
    private boolean isProposeDialogShowing = false;
    // The live listeners, removed in onDestroy.
    private ValueEventListener proposedTimesListener, vehiclesListener, customerListener, notificationsListener, historyListener;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Replaces the process-wide default handler: the trace is built into one string, logged,
        // appended with a timestamp to crash_log.txt in the app's external files directory, and
        // the process is then killed, so nothing after the throw runs in the crashing thread.
        Thread.UncaughtExceptionHandler handler = (thread, throwable) -> {
            String error = "CRASH: " + throwable.getMessage() + "\n";
            for (StackTraceElement st : throwable.getStackTrace()) {
                error += st.toString() + "\n";
            }
            Log.e("CRASH_HANDLER", error);

            runOnUiThread(() -> {
                Toast.makeText(MainActivity.this, "HATA: " + throwable.getMessage(), Toast.LENGTH_LONG).show();
            });

            try {
                File file = new File(getExternalFilesDir(null), "crash_log.txt");
                FileOutputStream fos = new FileOutputStream(file, true);
                // The stream is opened in append mode, so earlier crash entries are kept, each
                // followed by a blank line.
                fos.write((new Date() + "\n" + error + "\n\n").getBytes());
                fos.close();
            } catch (Exception e) {
            }

            // Uygulamayı bu hata ile sonlandır
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
        };
        Thread.setDefaultUncaughtExceptionHandler(handler);
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        // Notification permission is a runtime permission only from API 33, so on older versions
        // no request is made.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                androidx.core.app.ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 101);
            }
        }

        // initViews runs first because the listeners started below write into the views it looks
        // up.
        initViews();
        currentUserId = FirebaseAuth.getInstance().getUid();
        // With no signed-in user this fixed id is used, so the database paths built below still
        // have a user key.
        if (currentUserId == null) currentUserId = "test_user_id";

        mUserRef = FirebaseDatabase.getInstance().getReference("Users").child(currentUserId);

        // The messaging token is stored under fcmToken of the user node; if the task fails nothing
        // is written, so any token stored earlier stays.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                mUserRef.child("fcmToken").setValue(task.getResult());
            }
        });

        // Shown until the first callback of fetchRecentHistory replaces the adapter.
        setPlaceholderActivity("Syncing Data...", "Fetching your latest records");

        // Each call here registers a live listener whose handle is kept in a field so onDestroy
        // can remove it.
        fetchCustomerData();
        loadVehicles();
        fetchRecentHistory();
        checkPendingNotifications();

        // Listen for proposed time changes
        checkProposedTimes();

        // Booking, live status and emergency need a selected car; the other buttons open their
        // screens whether or not one is selected.
        findViewById(R.id.bookServiceBtn).setOnClickListener(v -> {
            if (SELECTED_VEHICLE_ID.isEmpty()) {
                Toast.makeText(this, "Please select a vehicle first.", Toast.LENGTH_SHORT).show();
                return;
            }
            startActivity(new Intent(getApplicationContext(), BookingActivity.class));
        });

        findViewById(R.id.liveStatusBtn).setOnClickListener(v -> {
            if (SELECTED_VEHICLE_ID.isEmpty()) {
                Toast.makeText(this, "Please select a vehicle first.", Toast.LENGTH_SHORT).show();
                return;
            }
            startActivity(new Intent(getApplicationContext(), LiveStatusActivity.class));
        });
        findViewById(R.id.ivNotification).setOnClickListener(v -> startActivity(new Intent(getApplicationContext(), AdditionalServiceActivity.class)));
        findViewById(R.id.historyBtn).setOnClickListener(v -> startActivity(new Intent(getApplicationContext(), HistoryActivity.class)));
        findViewById(R.id.offersBtn).setOnClickListener(v -> startActivity(new Intent(getApplicationContext(), OffersActivity.class)));
        findViewById(R.id.sparePartsBtn).setOnClickListener(v -> startActivity(new Intent(getApplicationContext(), SparePartsActivity.class)));
        findViewById(R.id.emergencyBtn).setOnClickListener(v -> {
            if (SELECTED_VEHICLE_ID.isEmpty()) {
                Toast.makeText(this, "Please select a vehicle first.", Toast.LENGTH_SHORT).show();
                return;
            }
            startActivity(new Intent(getApplicationContext(), EmergencyActivity.class));
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The listeners are removed so they stop updating this screen, or opening sheets on it,
        // once it is gone.
        FirebaseDatabase.getInstance().getReference("Bookings").orderByChild("userId").equalTo(currentUserId).removeEventListener(proposedTimesListener);
        // Each removal names the same path, or the same ordered and filtered query, that its
        // listener was added on.
        mUserRef.child("vehicles").removeEventListener(vehiclesListener);
        mUserRef.removeEventListener(customerListener);
        mUserRef.child("jobs").child("activeJob").child("additionalServices").removeEventListener(notificationsListener);
        mUserRef.child("jobs").child("history").removeEventListener(historyListener);
    }

    private void initViews() {
        tvWelcomeEn = findViewById(R.id.tvWelcomeEn);
        tvWelcomeAr = findViewById(R.id.tvWelcomeAr);
        tvRecentActivityTitle = findViewById(R.id.tvRecentActivityTitle);
        rvRecentActivity = findViewById(R.id.rvRecentActivity);
        notiNumber = findViewById(R.id.notiNumber);
        // The badge starts hidden and checkPendingNotifications shows it only when the pending
        // count is above zero.
        if (notiNumber != null) notiNumber.setVisibility(View.GONE);

        rvRecentActivity.setLayoutManager(new LinearLayoutManager(this));

        vpVehicles = findViewById(R.id.vpVehicles);
        layDots = findViewById(R.id.layDots);

        // Keeps up to three pages on each side of the current one built, so neighbouring car cards
        // are ready while swiping.
        vpVehicles.setOffscreenPageLimit(3);
        // The first child of a ViewPager2 is its internal RecyclerView; turning off its
        // over-scroll removes the edge glow when swiping past the first or last card.
        vpVehicles.getChildAt(0).setOverScrollMode(View.OVER_SCROLL_NEVER);
        vpVehicles.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                setupDots(position);
                // The last page is the add card, whose position equals vehicleList.size(), so
                // landing on it keeps the previous selection; with two cars, page 2 leaves
                // whichever car was selected before.
                if (position < vehicleList.size()) {
                    SELECTED_VEHICLE_ID = vehicleList.get(position).id;
                }
            }
        });
    }

    // ==========================================================
    // REAL-TIME TIME PROPOSAL LISTENER
    // Listens to Firebase /Bookings branch for status = "Proposed New Time"
    // Prevents dialog stacking with isProposeDialogShowing flag
    // ==========================================================
    private void checkProposedTimes() {
        // The query matches every booking whose userId is the current user, and onDataChange gets
        // the whole matching set on each change, so every callback rescans all of that user's
        // bookings.
        proposedTimesListener = FirebaseDatabase.getInstance().getReference("Bookings")
                .orderByChild("userId")
                .equalTo(currentUserId)
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        // Guard: don't stack multiple dialogs
                        if (isProposeDialogShowing) return;

                        // Bookings are walked in key order; a proposal missing its date or its
                        // time is passed over, so a later complete proposal can be shown instead.
                        for (DataSnapshot booking : snapshot.getChildren()) {
                            String status = booking.child("status").getValue(String.class);
                            if ("Proposed New Time".equals(status)) {
                                String bookingId = booking.getKey();
                                String proposedDate = booking.child("proposedDate").getValue(String.class);
                                String proposedTime = booking.child("proposedTime").getValue(String.class);

                                if (proposedDate != null && proposedTime != null) {
                                    showRescheduleBottomSheet(bookingId, proposedDate, proposedTime);
                                    // Only show one dialog at a time
                                    break;
                                }
                            }
                        }
                    }
                    @Override public void onCancelled(@NonNull DatabaseError error) {}
                });
    }

    /**
     * Sets the guard before building the sheet and clears it only when an accept or reject write
     * succeeds, so the listener skips any further proposals until then.
     */
    private void showRescheduleBottomSheet(String bookingId, String proposedDate, String proposedTime) {
        isProposeDialogShowing = true;

        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this, com.google.android.material.R.style.Theme_Design_BottomSheetDialog);
        View view = LayoutInflater.from(this).inflate(R.layout.bottom_sheet_porpose_time, null);
        bottomSheetDialog.setContentView(view);
        // Not cancelable: back presses and outside taps do nothing, leaving Accept and Reject as
        // the ways to close it.
        bottomSheetDialog.setCancelable(false);

        TextView tvDate = view.findViewById(R.id.tvProposedDate);
        TextView tvTime = view.findViewById(R.id.tvProposedTime);
        ConstraintLayout btnAccept = view.findViewById(R.id.btnAcceptTime);
        ConstraintLayout btnReject = view.findViewById(R.id.btnRejectTime);

        BlurView blurView = view.findViewById(R.id.blurView);
        setupBlurView(this, blurView);

        tvDate.setText(proposedDate);
        tvTime.setText(proposedTime);

        // Both buttons write to this one booking node, keyed by the id taken from the snapshot.
        DatabaseReference bookingRef = FirebaseDatabase.getInstance().getReference("Bookings").child(bookingId);

        // ACCEPT → status = "Confirmed"
        btnAccept.setOnClickListener(v -> {
            // updateChildren writes only these three keys and leaves the booking's other fields,
            // such as proposedDate, in place; the proposed values become the booking's own date
            // and time.
            Map<String, Object> updates = new HashMap<>();
            updates.put("status", "Confirmed");
            updates.put("bookingDate", proposedDate);
            updates.put("bookingTime", proposedTime);

            bookingRef.updateChildren(updates)
                    .addOnSuccessListener(aVoid -> {
                        Toast.makeText(MainActivity.this, "New time accepted! See you then.", Toast.LENGTH_LONG).show();
                        isProposeDialogShowing = false;
                        bottomSheetDialog.dismiss();
                    });
        });

        // REJECT → status = "Cancelled"
        btnReject.setOnClickListener(v -> {
            // Only status changes; the proposed date and time stay on the booking and bookingDate
            // and bookingTime keep their earlier values.
            bookingRef.child("status").setValue("Cancelled")
                    .addOnSuccessListener(aVoid -> {
                        Toast.makeText(MainActivity.this, "Booking cancelled.", Toast.LENGTH_SHORT).show();
                        isProposeDialogShowing = false;
                        bottomSheetDialog.dismiss();
                    });
        });

        bottomSheetDialog.show();
    }
   /**
    * Blurs whatever the activity's content root draws behind the given BlurView, with the window
    * background filling the frame before each blur pass, a radius of 10 and automatic redraws as
    * the content changes. Returns at once for a null or finishing activity or a null view.
    */
   private void setupBlurView(Activity activity, BlurView blurView) {

    if (activity == null || activity.isFinishing() || blurView == null) return;

    final View decorView = activity.getWindow().getDecorView();
    final ViewGroup rootView = decorView.findViewById(android.R.id.content);
    final Drawable windowBackground = decorView.getBackground();

    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {

        // إعداد الـ Blur لأندرويد 12 فما فوق
        blurView.setupWith(rootView, new RenderEffectBlur())
                .setFrameClearDrawable(windowBackground)
                .setBlurRadius(10f)
                .setBlurAutoUpdate(true);
    } else {

        // الطريقة الأساسية لأندرويد أقل من 12
        blurView.setupWith(rootView, new RenderScriptBlur(activity))
                .setFrameClearDrawable(windowBackground)
                .setBlurRadius(10f)
                .setBlurAutoUpdate(true);
    }
}

    /**
     * Every change rebuilds vehicleList in place from the vehicles children, reading carModel,
     * plateNumber, carPhoto and isDefault; a missing or false isDefault counts as false.
     */
    private void loadVehicles() {
        vehiclesListener = mUserRef.child("vehicles").addValueEventListener(new ValueEventListener() {
            @Override public void onDataChange(@NonNull DataSnapshot snapshot) {
                vehicleList.clear();
                if (snapshot.exists()) {
                    for (DataSnapshot data : snapshot.getChildren()) {
                        String key = data.getKey();
                        String model = data.child("carModel").getValue(String.class);
                        String plate = data.child("plateNumber").getValue(String.class);
                        String photoUrl = data.child("carPhoto").getValue(String.class);
                        Boolean isDef = data.child("isDefault").getValue(Boolean.class);
                        boolean isDefault = (isDef != null) && isDef;
                        vehicleList.add(new VehicleModel(key, model, plate, photoUrl, isDefault));
                    }
                } else {
                    // With no vehicles node at all, legacy car fields on the user node are copied
                    // into a new vehicle; that write fires this listener again with a non-empty
                    // snapshot, which then fills the list, while this round shows only the add
                    // card.
                    migrateOldVehicleToNewSystem();
                }
                // Defaults sort to the front, and every change selects the car on the page the
                // pager shows (the last car when it shows the add card), so a write to any vehicle
                // keeps the selection on the card in view.
                Collections.sort(vehicleList, (v1, v2) -> Boolean.compare(v2.isDefault, v1.isDefault));
                // Collections.sort is stable, so cars with the same isDefault keep their key
                // order. Example: two cars with the pager on the add card at page 2 gives min(2,
                // 1) = 1, selecting the second car.
                if (!vehicleList.isEmpty()) SELECTED_VEHICLE_ID = vehicleList.get(Math.min(vpVehicles.getCurrentItem(), vehicleList.size() - 1)).id;
                // The first callback creates the adapter over vehicleList itself; later callbacks
                // only notify it, because the adapter already sees the refilled list.
                if (vehicleAdapter == null) {
                    vehicleAdapter = new VehiclePagerAdapter(vehicleList);
                    vpVehicles.setAdapter(vehicleAdapter);
                } else {
                    vehicleAdapter.notifyDataSetChanged();
                }
                setupDots(vpVehicles.getCurrentItem());
            }
            @Override public void onCancelled(@NonNull DatabaseError error) {}
        });
    }

    /**
     * Reads the user node once and, if it holds a legacy carModel or plateNumber, writes one
     * vehicle under a fresh push key marked as default, filling a missing model with "My Car" and
     * a missing plate with "N/A". If neither field exists nothing is written. The legacy fields
     * stay on the user node, so this runs again whenever the vehicles node is absent.
     */
    private void migrateOldVehicleToNewSystem() {
        mUserRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override public void onDataChange(@NonNull DataSnapshot snapshot) {
                String model = snapshot.child("carModel").getValue(String.class);
                String plate = snapshot.child("plateNumber").getValue(String.class);
                String photo = snapshot.child("imageUrl").getValue(String.class);
                if (model != null || plate != null) {
                    String newId = mUserRef.child("vehicles").push().getKey();
                    Map<String, Object> data = new HashMap<>();
                    data.put("carModel", model != null ? model : "My Car");
                    data.put("plateNumber", plate != null ? plate : "N/A");
                    // A null entry in the map passed to setValue stores no child, so without a
                    // legacy imageUrl the vehicle has no carPhoto and its card shows the bundled
                    // image.
                    data.put("carPhoto", photo);
                    data.put("isDefault", true);
                    if (newId != null) mUserRef.child("vehicles").child(newId).setValue(data);
                }
            }
            @Override public void onCancelled(@NonNull DatabaseError error) {}
        });
    }

    /**
     * Rebuilds the indicator from scratch with one dot per car plus one for the add card: the
     * current page is a gold pill of 21 by 6 dp and the others are grey 6 by 6 dp dots, each with
     * 4 dp side margins. Example: at density 2.0 these become 42 by 12 px and 12 by 12 px with 8
     * px margins.
     */
    private void setupDots(int position) {
        if (layDots == null) return;
        layDots.removeAllViews();
        int size = vehicleList.size() + 1;
        float density = getResources().getDisplayMetrics().density;
        int heightPx = (int) (6 * density);
        int widthActivePx = (int) (21 * density);
        int marginPx = (int) (4 * density);
        for (int i = 0; i < size; i++) {
            ImageView dot = new ImageView(this);
            LinearLayout.LayoutParams params;
            if (i == position) {
                dot.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bg_b2c_pill_gold));
                params = new LinearLayout.LayoutParams(widthActivePx, heightPx);
            } else {
                dot.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bg_b2c_dot_grey));
                params = new LinearLayout.LayoutParams(heightPx, heightPx);
            }
            params.setMargins(marginPx, 0, marginPx, 0);
            layDots.addView(dot, params);
        }
    }

    /**
     * Shows one car card per entry followed by a single add card; it holds the activity's
     * vehicleList by reference, so changes to the list reach it through notifyDataSetChanged.
     */
    class VehiclePagerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        List<VehicleModel> items;
        private static final int TYPE_CAR = 1;
        private static final int TYPE_ADD = 2;

        public VehiclePagerAdapter(List<VehicleModel> items) { this.items = items; }

        /**
         * Example: with two cars, positions 0 and 1 are car cards and position 2 is the add card.
         */
        @Override public int getItemViewType(int position) { return (position == items.size()) ? TYPE_ADD : TYPE_CAR; }

        @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if (viewType == TYPE_CAR) return new CarVH(inflater.inflate(R.layout.item_car_card, parent, false));
            else return new AddVH(inflater.inflate(R.layout.item_add_car_card, parent, false));
        }

        @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof CarVH) {
                CarVH h = (CarVH) holder;
                VehicleModel v = items.get(position);
                h.tvCarName.setText(v.model.toUpperCase());
                h.tvPlate.setText(v.plate);
                if (v.isDefault) {
                    h.ivDefaultStar.setColorFilter(Color.parseColor("#FFFFFF"));
                    h.btnSetDefault.setBackgroundResource(R.drawable.bg_b2c_pill_gold);
                } else {
                    h.ivDefaultStar.setColorFilter(Color.parseColor("#D9B35D"));
                    h.btnSetDefault.setBackgroundResource(R.drawable.bg_b2c_pill_dark);
                }
                // A missing or empty photo URL shows the bundled image instead of starting a Glide
                // load.
                if (v.photoUrl != null && !v.photoUrl.isEmpty()) Glide.with(h.itemView.getContext()).load(v.photoUrl).into(h.ivAiCar);
                else h.ivAiCar.setImageResource(R.drawable.audi_model);
                // The id captured here decides which vehicle's carPhoto the picked image replaces.
                h.btnChangeCarPhoto.setOnClickListener(x -> openGalleryForVehicle(v.id));
                // Writes isDefault for every car as separate writes, true only for the tapped one;
                // each write fires the vehicles listener, which re-sorts the list so the new
                // default moves to the front.
                h.btnSetDefault.setOnClickListener(x -> {
                    for (VehicleModel car : items) {
                        mUserRef.child("vehicles").child(car.id).child("isDefault").setValue(car.id.equals(v.id));
                    }
                    Toast.makeText(MainActivity.this, "Default Vehicle Updated", Toast.LENGTH_SHORT).show();
                });
            } else if (holder instanceof AddVH) {
                // The add card opens the new-vehicle sheet; it has no data of its own to bind.
                holder.itemView.setOnClickListener(v -> showAddVehicleBottomSheet());
            }
        }

        @Override public int getItemCount() { return items.size() + 1; }

        class CarVH extends RecyclerView.ViewHolder {
            TextView tvCarName, tvPlate; ImageView ivAiCar, ivDefaultStar;
            FrameLayout btnChangeCarPhoto, btnSetDefault;
            public CarVH(@NonNull View v) {
                super(v);
                tvCarName = v.findViewById(R.id.tvCarName); tvPlate = v.findViewById(R.id.tvPlate);
                ivAiCar = v.findViewById(R.id.ivAiCar); ivDefaultStar = v.findViewById(R.id.ivDefaultStar);
                btnChangeCarPhoto = v.findViewById(R.id.btnChangeCarPhoto); btnSetDefault = v.findViewById(R.id.btnSetDefault);
            }
        }

        class AddVH extends RecyclerView.ViewHolder {
            public AddVH(@NonNull View v) { super(v); }
        }
    }

    /**
     * Saves a new vehicle under a fresh push key only when both trimmed fields are non-empty, so "
     * Golf " is stored as "Golf" and a blank plate only shows a toast. isDefault is whether
     * vehicleList is empty at that moment, so the first car a user adds becomes the default. The
     * sheet closes on write success and the vehicles listener then adds the card; no photo is
     * written, so it shows the bundled image.
     */
    private void showAddVehicleBottomSheet() {
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this, com.google.android.material.R.style.Theme_Design_BottomSheetDialog);
        View view = LayoutInflater.from(this).inflate(R.layout.bottom_sheet_add_car, null);
        bottomSheetDialog.setContentView(view);
        BlurView blurView1 = view.findViewById(R.id.blurView1);
        setupBlurView(this, blurView1);
        EditText etModel = view.findViewById(R.id.etCarModel);
        EditText etPlate = view.findViewById(R.id.etPlateNumber);
        view.findViewById(R.id.btnSaveCar).setOnClickListener(x -> {
            String model = etModel.getText().toString().trim();
            String plate = etPlate.getText().toString().trim();
            if (!model.isEmpty() && !plate.isEmpty()) {
                String vid = mUserRef.child("vehicles").push().getKey();
                Map<String, Object> data = new HashMap<>();
                data.put("carModel", model); data.put("plateNumber", plate); data.put("isDefault", vehicleList.isEmpty());
                if (vid != null) mUserRef.child("vehicles").child(vid).setValue(data).addOnSuccessListener(a -> {
                    Toast.makeText(this, "Vehicle Added!", Toast.LENGTH_SHORT).show();
                    bottomSheetDialog.dismiss();
                });
            } else Toast.makeText(this, "Please fill in all details.", Toast.LENGTH_SHORT).show();
        });
        bottomSheetDialog.show();
    }

    /**
     * The vehicle id is kept in pendingUploadVehicleId because the picker's result arrives later
     * in onActivityResult, which carries only the image URI.
     */
    public void openGalleryForVehicle(String vehicleId) {
        pendingUploadVehicleId = vehicleId;
        Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, PICK_IMAGE_REQUEST);
    }

    /**
     * Acts only on a successful pick with this request code, a non-null URI and a pending vehicle
     * id; a cancelled pick leaves pendingUploadVehicleId set until the next openGalleryForVehicle
     * call replaces it.
     */
    @Override protected void onActivityResult(int reqCode, int resCode, @Nullable Intent data) {
        super.onActivityResult(reqCode, resCode, data);
        if (reqCode == PICK_IMAGE_REQUEST && resCode == RESULT_OK && data != null) {
            Uri imageUri = data.getData();
            if (imageUri != null && !pendingUploadVehicleId.isEmpty()) {
                Toast.makeText(this, "Processing image with AI...", Toast.LENGTH_LONG).show();
                processImageWithRemoveBg(imageUri, pendingUploadVehicleId);
            }
        }
    }

    /**
     * Runs on a new thread because both uploads and the remove.bg request are blocking network
     * calls, which the platform forbids on the main thread. The original goes to Cloudinary first
     * so remove.bg can fetch it by URL; the cutout URL is stored when there is one, otherwise the
     * original's, and the vehicles listener then redraws the card with it. Toasts and the reset of
     * pendingUploadVehicleId run through runOnUiThread.
     */
    private void processImageWithRemoveBg(Uri imageUri, String vehicleId) {
        new Thread(() -> {
            try (InputStream inputStream = getContentResolver().openInputStream(imageUri)) {
                Map uploadResult = cloudinary.uploader().upload(inputStream, ObjectUtils.emptyMap());
                String originalUrl = (String) uploadResult.get("secure_url");
                String magicCutoutUrl = removeBackground(originalUrl);
                String finalUrl = magicCutoutUrl != null ? magicCutoutUrl : originalUrl;
                // Example: when the cutout fails, magicCutoutUrl is null, so finalUrl is the
                // original secure_url and the warning toast is shown.
                mUserRef.child("vehicles").child(vehicleId).child("carPhoto").setValue(finalUrl);
                runOnUiThread(() -> {
                    if (magicCutoutUrl != null) Toast.makeText(this, "✅ AI background removed!", Toast.LENGTH_SHORT).show();
                    else Toast.makeText(this, "⚠️ AI failed, saved original.", Toast.LENGTH_SHORT).show();
                    pendingUploadVehicleId = "";
                });
            } catch (Exception e) { runOnUiThread(() -> Toast.makeText(this, "Failed: " + e.getMessage(), Toast.LENGTH_SHORT).show()); }
        }).start();
    }

    /**
     * Posts a JSON body with the source image URL and size auto, asking for image bytes in reply;
     * on HTTP 200 the response stream is uploaded straight to Cloudinary and that upload's
     * secure_url is returned. Any other status or any exception gives null, which the caller
     * treats as a failed cutout, and the finally block disconnects the connection in every path.
     */
    private String removeBackground(String originalImageUrl) {
        HttpURLConnection connection = null;
        try {
            // The system property removebg.url replaces the service's address.
            URL url = new URL(System.getProperty("removebg.url", REMOVE_BG_API_URL));
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("X-Api-Key", REMOVE_BG_API_KEY);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "image/*");
            // setDoOutput enables a request body and has to be set before getOutputStream is
            // called.
            connection.setDoOutput(true);
            JSONObject postData = new JSONObject();
            postData.put("image_url", originalImageUrl);
            postData.put("size", "auto");
            OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
            writer.write(postData.toString());
            writer.flush();
            // The writer is closed before getResponseCode, so the whole JSON body is sent before
            // the status is read.
            writer.close();
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = connection.getInputStream();
                Map uploadResult = cloudinary.uploader().upload(inputStream, ObjectUtils.emptyMap());
                return (String) uploadResult.get("secure_url");
            }
        } catch (Exception e) { return null; } finally { if (connection != null) connection.disconnect(); }
        return null;
    }

    /**
     * Listens to the whole user node, so any change beneath it, including vehicles and jobs,
     * re-runs this callback, though only fullName is read. The first word before a space becomes
     * the greeting, for example "Sam Lee" gives "Welcome back, Sam", while the full name is kept
     * for invoices. A missing fullName leaves the previous greeting and name in place.
     */
    private void fetchCustomerData() {
        customerListener = mUserRef.addValueEventListener(new ValueEventListener() {
            @Override public void onDataChange(@NonNull DataSnapshot s) {
                if (s.exists()) {
                    String fullName = s.child("fullName").getValue(String.class);
                    if (fullName != null) {
                        currentUserName = fullName;
                        String firstName = fullName.split(" ")[0];
                        tvWelcomeEn.setText("Welcome back, " + firstName);
                        tvWelcomeAr.setText("أهلاً بعودتك، " + firstName);
                    }
                }
            }
            @Override public void onCancelled(@NonNull DatabaseError e) {}
        });
    }

    /**
     * Counts the active job's additional services whose status is exactly "Pending Approval" and
     * puts that number on the badge; zero or a missing node hides it. Example: statuses Pending
     * Approval, Approved and Pending Approval give 2.
     */
    private void checkPendingNotifications() {
        notificationsListener = mUserRef.child("jobs").child("activeJob").child("additionalServices").addValueEventListener(new ValueEventListener() {
            @Override public void onDataChange(@NonNull DataSnapshot snapshot) {
                int pending = 0;
                if (snapshot.exists()) {
                    for (DataSnapshot s : snapshot.getChildren()) {
                        if ("Pending Approval".equals(s.child("status").getValue(String.class))) pending++;
                    }
                }
                if (notiNumber != null) {
                    if (pending > 0) { notiNumber.setVisibility(View.VISIBLE); notiNumber.setText(String.valueOf(pending)); }
                    else notiNumber.setVisibility(View.GONE);
                }
            }
            @Override public void onCancelled(@NonNull DatabaseError e) {}
        });
    }

    /**
     * Replaces the list with one info row whose null invoiceData hides the invoice button; each
     * call builds a new adapter rather than updating the old one.
     */
    private void setPlaceholderActivity(String title, String subtitle) {
        List<ActivityItem> placeholderList = new ArrayList<>();
        placeholderList.add(new ActivityItem(title, subtitle, 0, null));
        // The decor view and its background are what each card's BlurView blurs behind itself.
        activityAdapter = new RecentActivityAdapter(placeholderList, (ViewGroup) getWindow().getDecorView(), getWindow().getDecorView().getBackground());
        rvRecentActivity.setAdapter(activityAdapter);
        rvRecentActivity.setVisibility(View.VISIBLE);
    }

    /**
     * Flattens every job under history into rows: approved serviceOrders become "Completed" plus
     * serviceName and approved additionalServices become "Approved:" plus issueFound, each keeping
     * its raw order map for the invoice. Rows are sorted newest first; a missing timestamp shows
     * "Unknown Date" and counts as 0, so it sorts last. Example: timestamps 1000, 0 and 3000 are
     * listed as 3000, 1000, 0.
     */
    private void fetchRecentHistory() {
        historyListener = mUserRef.child("jobs").child("history").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                List<ActivityItem> activityList = new ArrayList<>();
                // SimpleDateFormat uses the device's default time zone, and Locale.ENGLISH keeps
                // month names and AM/PM in English whatever the device language.
                SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.ENGLISH);
                for (DataSnapshot jobSnapshot : snapshot.getChildren()) {
                    DataSnapshot mainOrders = jobSnapshot.child("serviceOrders");
                    if (mainOrders.exists()) {
                        for (DataSnapshot order : mainOrders.getChildren()) {
                            if ("Approved".equals(order.child("status").getValue(String.class))) {
                                String serviceName = order.child("serviceName").getValue(String.class);
                                Long timestamp = order.child("timestamp").getValue(Long.class);
                                String formattedDate = (timestamp != null) ? sdf.format(new Date(timestamp)) : "Unknown Date";
                                // The order map is stored as read, so the invoice later takes
                                // serviceName or issueFound, additionalCost, mechanicNote and
                                // timestamp from it.
                                Map<String, Object> invoiceData = (Map<String, Object>) order.getValue();
                                activityList.add(new ActivityItem("Completed " + serviceName, formattedDate, timestamp != null ? timestamp : 0L, invoiceData));
                            }
                        }
                    }
                    DataSnapshot additionalOrders = jobSnapshot.child("additionalServices");
                    if (additionalOrders.exists()) {
                        for (DataSnapshot order : additionalOrders.getChildren()) {
                            if ("Approved".equals(order.child("status").getValue(String.class))) {
                                String issueFound = order.child("issueFound").getValue(String.class);
                                Long timestamp = order.child("timestamp").getValue(Long.class);
                                String formattedDate = (timestamp != null) ? sdf.format(new Date(timestamp)) : "Unknown Date";
                                Map<String, Object> invoiceData = (Map<String, Object>) order.getValue();
                                activityList.add(new ActivityItem("Approved: " + issueFound, formattedDate, timestamp != null ? timestamp : 0L, invoiceData));
                            }
                        }
                    }
                }
                // With no approved orders the placeholder row replaces whatever list was shown;
                // the section title is made visible only in the other branch.
                if (activityList.isEmpty()) {
                    setPlaceholderActivity("No Recent Activity", "Your completed services will appear here.");
                } else {
                    Collections.sort(activityList, (o1, o2) -> Long.compare(o2.rawTime, o1.rawTime));
                    if (tvRecentActivityTitle != null) tvRecentActivityTitle.setVisibility(View.VISIBLE);
                    rvRecentActivity.setVisibility(View.VISIBLE);
                    activityAdapter = new RecentActivityAdapter(activityList, (ViewGroup) getWindow().getDecorView(), getWindow().getDecorView().getBackground());
                    rvRecentActivity.setAdapter(activityAdapter);
                }
            }
            // Read errors are only logged, so the list keeps whatever it showed before.
            @Override public void onCancelled(@NonNull DatabaseError error) { Log.e(TAG, "Firebase error: " + error.getMessage()); }
        });
    }

    /**
     * title and date are display strings, rawTime serves only as the sort key, and a null
     * invoiceData marks a row without an invoice.
     */
    static class ActivityItem {
        String title, date; long rawTime; Map<String, Object> invoiceData;
        public ActivityItem(String title, String date, long rawTime, Map<String, Object> invoiceData) {
            this.title = title; this.date = date; this.rawTime = rawTime; this.invoiceData = invoiceData;
        }
    }

    /**
     * id is the push key of the vehicle node, used for database writes and for
     * SELECTED_VEHICLE_ID.
     */
    static class VehicleModel {
        String id, model, plate, photoUrl; boolean isDefault;
        public VehicleModel(String id, String model, String plate, String photoUrl, boolean isDefault) {
            this.id = id; this.model = model; this.plate = plate; this.photoUrl = photoUrl; this.isDefault = isDefault;
        }
    }

    /**
     * Binds each row and blurs its card against the given root view; the invoice button, when the
     * layout has one, appears only for rows with invoice data and renders that row's map into a
     * PDF.
     */
    class RecentActivityAdapter extends RecyclerView.Adapter<RecentActivityAdapter.VH> {
        List<ActivityItem> items; ViewGroup root; Drawable background;
        public RecentActivityAdapter(List<ActivityItem> items, ViewGroup root, Drawable background) { this.items = items; this.root = root; this.background = background; }
        @Override public VH onCreateViewHolder(ViewGroup p, int vt) { return new VH(LayoutInflater.from(p.getContext()).inflate(R.layout.item_recent_activity, p, false)); }
        @Override public void onBindViewHolder(VH h, int pos) {
            ActivityItem item = items.get(pos);
            h.tvItemTitle.setText(item.title); h.tvItemDate.setText(item.date);
            // Blur setup runs on every bind, recycled holders included, pointing the card at the
            // same root and background each time.
            h.blurItemCard.setupWith(root).setFrameClearDrawable(background).setBlurRadius(10f);
            if (item.invoiceData == null) {
                if (h.btnInvoice != null) h.btnInvoice.setVisibility(View.GONE);
            } else {
                if (h.btnInvoice != null) {
                    h.btnInvoice.setVisibility(View.VISIBLE);
                    h.btnInvoice.setOnClickListener(v -> generateAndOpenPdf(item.invoiceData));
                }
            }
        }
        @Override public int getItemCount() { return items.size(); }
        class VH extends RecyclerView.ViewHolder {
            TextView tvItemTitle, tvItemDate; BlurView blurItemCard; LinearLayout btnInvoice;
            public VH(View v) {
                super(v);
                tvItemTitle = v.findViewById(R.id.tvItemTitle); tvItemDate = v.findViewById(R.id.tvItemDate);
                blurItemCard = v.findViewById(R.id.blurItemCard); btnInvoice = v.findViewById(R.id.btnInvoice);
            }
        }
    }

    /**
     * Draws one 1200 by 1700 page from the order map and the current user name, writes it to a
     * timestamped file in the public Downloads directory, and asks another app to show it. A
     * single Paint is reused throughout, so each right-aligned draw is followed by a reset to left
     * alignment, which the next left-anchored text relies on.
     */
    public void generateAndOpenPdf(Map<String, Object> orderData) {
        if (orderData == null) return;
        Toast.makeText(this, "Opening Invoice...", Toast.LENGTH_SHORT).show();
        PdfDocument pdfDocument = new PdfDocument();
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(1200, 1700, 1).create();
        PdfDocument.Page page = pdfDocument.startPage(pageInfo);
        Canvas canvas = page.getCanvas();
        Paint paint = new Paint();
        TextPaint textPaint = new TextPaint();
        int colorObsidian = Color.parseColor("#050505"); int colorGold = Color.parseColor("#C59B6D");
        int colorTextGrey = Color.parseColor("#333333"); int colorRowGrey = Color.parseColor("#F5F5F5");
        paint.setColor(colorObsidian);
        canvas.drawRect(0, 0, 1200, 250, paint);
        paint.setColor(colorGold); paint.setTextSize(65); paint.setFakeBoldText(true);
        canvas.drawText("PRO AUTO", 80, 120, paint);
        paint.setColor(Color.WHITE); paint.setTextSize(30); paint.setFakeBoldText(false);
        canvas.drawText("Premium Automotive Services", 80, 170, paint);
        paint.setColor(colorGold); paint.setTextSize(80); paint.setFakeBoldText(true);
        paint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText("INVOICE", 1120, 150, paint);
        paint.setTextAlign(Paint.Align.LEFT);
        // Service orders carry serviceName and additional services carry issueFound, so whichever
        // key is present picks the description.
        String desc = String.valueOf(orderData.containsKey("serviceName") ? orderData.get("serviceName") : orderData.get("issueFound"));
        // Without additionalCost the order counts as part of a package, and that marker text is
        // later printed without a currency.
        String cost = orderData.containsKey("additionalCost") ? String.valueOf(orderData.get("additionalCost")) : "N/A (Package)";
        String mNote = orderData.containsKey("mechanicNote") ? String.valueOf(orderData.get("mechanicNote")) : "Completed automatically.";
        // Firebase returns whole numbers as Long, so the cast fits a stored millisecond timestamp;
        // without one the date line is left blank.
        Long time = (Long) orderData.get("timestamp");
        String dateStr = (time != null) ? new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.ENGLISH).format(new Date(time)) : "";
        paint.setColor(colorTextGrey); paint.setTextSize(35); paint.setFakeBoldText(true);
        canvas.drawText("Billed To:", 80, 350, paint);
        paint.setFakeBoldText(false); paint.setTextSize(35);
        canvas.drawText(currentUserName, 80, 400, paint);
        paint.setFakeBoldText(true); paint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText("Date: ", 1120, 350, paint);
        paint.setFakeBoldText(false);
        canvas.drawText(dateStr, 1120, 400, paint);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setColor(colorGold);
        canvas.drawRect(80, 550, 1120, 630, paint);
        paint.setColor(colorObsidian); paint.setTextSize(32); paint.setFakeBoldText(true);
        canvas.drawText("Description", 100, 605, paint);
        paint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText("Details", 1100, 605, paint);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(30); paint.setColor(colorRowGrey);
        canvas.drawRect(80, 630, 1120, 710, paint);
        paint.setColor(colorTextGrey); paint.setFakeBoldText(true);
        canvas.drawText("Service Rendered", 100, 685, paint);
        paint.setFakeBoldText(false);
        paint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(desc, 1100, 685, paint);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setColor(Color.WHITE);
        canvas.drawRect(80, 710, 1120, 790, paint);
        paint.setColor(colorTextGrey); paint.setFakeBoldText(true);
        canvas.drawText("Notes:", 100, 765, paint);
        textPaint.setColor(colorTextGrey); textPaint.setTextSize(28);
        // StaticLayout wraps the note to 950 px at 1.3 line spacing, so a longer note pushes the
        // total box further down the page.
        StaticLayout staticLayout = new StaticLayout(mNote, textPaint, 950, Layout.Alignment.ALIGN_NORMAL, 1.3f, 0.0f, false);
        int notesY = 800;
        canvas.save();
        // Translating the canvas makes the layout draw from (100, 800); save and restore undo the
        // move for the drawing that follows.
        canvas.translate(100, notesY);
        staticLayout.draw(canvas);
        canvas.restore();
        // Example: a note that wraps to a height of 73 gives totalY = 800 + 73 + 90 = 963, a gold
        // box from 963 to 1083 and text baselines at 1038.
        int totalY = notesY + staticLayout.getHeight() + 90;
        paint.setColor(colorGold);
        canvas.drawRect(550, totalY, 1120, totalY + 120, paint);
        paint.setColor(colorObsidian); paint.setTextSize(35); paint.setFakeBoldText(true);
        canvas.drawText("TOTAL AMOUNT:", 580, totalY + 75, paint);
        paint.setTextAlign(Paint.Align.RIGHT);
        // Example: an additionalCost of 450 prints "450 EGP", while the package marker is printed
        // as it is.
        String displayCost = cost.equals("N/A (Package)") ? cost : cost + " EGP";
        canvas.drawText(displayCost, 1090, totalY + 75, paint);
        paint.setTextAlign(Paint.Align.LEFT);
        pdfDocument.finishPage(page);
        // The millisecond suffix gives each invoice its own file name, so earlier invoices are not
        // overwritten.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Invoice_" + System.currentTimeMillis() + ".pdf");
        try (FileOutputStream outputStream = new FileOutputStream(file)) {
            pdfDocument.writeTo(outputStream);
            // The document is closed right after writing and before the viewer starts, so the file
            // is complete even if no viewer can open it.
            pdfDocument.close();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(file), "application/pdf");
            // NO_HISTORY keeps the viewer out of the back stack once the user leaves it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(intent);
        } catch (IOException e) {
            e.printStackTrace();
            pdfDocument.close();
            Toast.makeText(this, "Failed to create PDF", Toast.LENGTH_SHORT).show();
        } catch (android.content.ActivityNotFoundException e) {
            // Reached only after the file was written and closed, so the invoice is still in
            // Downloads.
            Toast.makeText(this, "No PDF viewer found! Saved to Downloads.", Toast.LENGTH_LONG).show();
        }
    }
}
