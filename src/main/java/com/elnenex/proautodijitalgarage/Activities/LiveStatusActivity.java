/*
 * Shows the live repair status of the user's selected vehicle from Firebase Realtime Database and
 * lets the user approve or reject a pending service order. onCreate picks the database paths once,
 * binds the views, reads the vehicle details a single time and then keeps a listener on the active
 * job node. Each change to that node redraws the five-step timeline and looks for the first order
 * marked "Pending Approval". If one is found, the bottom card shows its price and a three-hour
 * countdown. The order id it stores is what the Approve and Reject buttons write back to. The
 * timer and the listener are held in fields so that a new order can replace the countdown and
 * onDestroy can stop both.
 */
package com.elnenex.proautodijitalgarage.Activities;

import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.elnenex.proautodijitalgarage.MainActivity;
import com.elnenex.proautodijitalgarage.R;

import java.util.Locale;

public class LiveStatusActivity extends AppCompatActivity {

    // --- Firebase ---
    private DatabaseReference mUserRef;
    /**
     * Set once in onCreate: the node under the selected vehicle when an id is set, otherwise the
     * shared "jobs" node; the listener and onDestroy both use this same reference.
     */
    private DatabaseReference mActiveJobRef;

    // --- App State Variables ---
    private String currentOrderId = "";
    /**
     * Copied from MainActivity at creation, so changing the selection later does not move this
     * screen's paths.
     */
    private String activeVehicleId = "";
    /**
     * At most one timer runs, because each start and each hide of the card cancels the previous
     * one.
     */
    private CountDownTimer countDownTimer;
    /**
     * Kept so the exact listener added in listenToActiveJob can be removed in onDestroy.
     */
    private ValueEventListener activeJobListener;

    // --- UI Components ---
    private TextView tvCarModel, tvMechanicMsg, tvCountdown;
    private ConstraintLayout blurBottomCard;

    private ImageView ivAiCar;
    private TextView tvPlateLettersEn, tvPlateNumbersEn;
    private TextView tvPlateLettersAr, tvPlateNumbersAr;

    // Pricing views
    private LinearLayout layBasePriceRow, layDiscountRow;
    private TextView tvBasePrice, tvDiscount, tvFinalPrice;
    private View pricingDivider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_status);

        // 1. Resolve the user's database path
        String uid = FirebaseAuth.getInstance().getUid();
        // With no signed-in user the screen reads and writes under this fixed id.
        if (uid == null) uid = "test_user_id";

        mUserRef = FirebaseDatabase.getInstance().getReference("Users").child(uid);

        activeVehicleId = MainActivity.SELECTED_VEHICLE_ID;
        if (activeVehicleId != null && !activeVehicleId.isEmpty()) {
            // Per-vehicle jobs live under vehicles/<id>/activeJob; with no selection the
            // user-level jobs/activeJob node is used instead.
            mActiveJobRef = mUserRef.child("vehicles").child(activeVehicleId).child("activeJob");
        } else {
            mActiveJobRef = mUserRef.child("jobs").child("activeJob");
        }

        // 2. Bind the views and buttons
        initViews();
        // Views are bound first because both database callbacks write to them as soon as data
        // arrives.
        loadVehicleData();
        listenToActiveJob();

        findViewById(R.id.btnApprove).setOnClickListener(v -> updateOrderStatus("Approved"));
        findViewById(R.id.btnReject).setOnClickListener(v -> updateOrderStatus("Rejected"));
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
    }

    private void initViews() {
        tvCarModel = findViewById(R.id.tvCarModel);
        tvMechanicMsg = findViewById(R.id.tvMechanicMsg);
        tvCountdown = findViewById(R.id.tvCountdown);
        blurBottomCard = findViewById(R.id.blurBottomCard);

        // Car image and plate fields
        ivAiCar = findViewById(R.id.ivAiCar);

        tvPlateLettersEn = findViewById(R.id.tvPlateLettersEn);
        tvPlateNumbersEn = findViewById(R.id.tvPlateNumbersEn);
        tvPlateLettersAr = findViewById(R.id.tvPlateLettersAr);
        tvPlateNumbersAr = findViewById(R.id.tvPlateNumbersAr);

        layBasePriceRow = findViewById(R.id.layBasePriceRow);
        layDiscountRow = findViewById(R.id.layDiscountRow);
        tvBasePrice = findViewById(R.id.tvBasePrice);
        tvDiscount = findViewById(R.id.tvDiscount);
        tvFinalPrice = findViewById(R.id.tvFinalPrice);
        pricingDivider = findViewById(R.id.pricingDivider);

        // The card stays hidden until processPendingOrder finds an order waiting for approval.
        blurBottomCard.setVisibility(View.GONE);
    }

    private void loadVehicleData() {
        // Reads the whole user node once; vehicle details are not refreshed if they change while
        // the screen is open.
        mUserRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    String carModel = null, plateNumber = null;
                    String dynamicImageUrl = null;

                    // The selected vehicle's own entry is used only if it exists under "vehicles";
                    // otherwise the fields stored directly on the user node are read.
                    if (activeVehicleId != null && !activeVehicleId.isEmpty() && snapshot.child("vehicles").hasChild(activeVehicleId)) {
                        DataSnapshot car = snapshot.child("vehicles").child(activeVehicleId);
                        carModel = car.child("carModel").getValue(String.class);
                        plateNumber = car.child("plateNumber").getValue(String.class);
                        dynamicImageUrl = car.child("carPhoto").getValue(String.class);
                    } else {
                        carModel = snapshot.child("carModel").getValue(String.class);
                        plateNumber = snapshot.child("plateNumber").getValue(String.class);
                        dynamicImageUrl = snapshot.child("carPhoto").getValue(String.class);
                        if (dynamicImageUrl == null || dynamicImageUrl.isEmpty()) {
                            // Only the user-level fallback also accepts "imageUrl" when "carPhoto"
                            // is missing or empty.
                            dynamicImageUrl = snapshot.child("imageUrl").getValue(String.class);
                        }
                    }

                    if (carModel != null) tvCarModel.setText(carModel.toUpperCase());
                    else tvCarModel.setText("UNKNOWN VEHICLE");

                    // Load the stored car photo
                    if (dynamicImageUrl != null && !dynamicImageUrl.isEmpty()) {
                        Glide.with(LiveStatusActivity.this)
                                .load(dynamicImageUrl)
                                .placeholder(R.drawable.audi_model)
                                .into(ivAiCar);
                    } else {
                        // Fallback image when no photo is stored
                        ivAiCar.setImageResource(R.drawable.audi_model);
                    }

                    // Split the plate into letters and digits and map the letters to Arabic
                    if (plateNumber != null) {
                        String lettersOnly = plateNumber.replaceAll("[0-9]", "").trim();
                        String numbersOnly = plateNumber.replaceAll("[^0-9]", "").trim();
                        // Replacing the empty string inserts a space before and after every
                        // character, and trim drops the outer two, so "123" becomes " 1 2 3 " and
                        // then "1 2 3".
                        String spacedNumbers = numbersOnly.replace("", " ").trim();

                        String spacedEnglishLetters = lettersOnly.replace("", " ").trim();
                        tvPlateLettersEn.setText(spacedEnglishLetters.isEmpty() ? "-" : spacedEnglishLetters);
                        tvPlateNumbersEn.setText(spacedNumbers.isEmpty() ? "-" : spacedNumbers);

                        // The letters are upper-cased first so lower-case plate letters are mapped
                        // too; each listed Latin letter becomes an Arabic letter, and any letter
                        // not listed stays unchanged. X and S map to the same character.
                        String arabicLetters = lettersOnly.toUpperCase()
                                .replace("A", "\u0623").replace("B", "\u0628").replace("C", "\u062c")
                                .replace("D", "\u062f").replace("E", "\u0639").replace("X", "\u0633")
                                .replace("Y", "\u0635").replace("R", "\u0631").replace("N", "\u0646")
                                .replace("M", "\u0645").replace("S", "\u0633").replace("L", "\u0644");

                        String spacedArabicLetters = arabicLetters.replace("", " ").trim();
                        tvPlateLettersAr.setText(spacedArabicLetters.isEmpty() ? "-" : spacedArabicLetters);
                        tvPlateNumbersAr.setText(spacedNumbers.isEmpty() ? "-" : spacedNumbers);
                    }
                }
            }
            @Override public void onCancelled(@NonNull DatabaseError error) {}
        });
    }

    private void listenToActiveJob() {
        // Unlike the one-off read above, this listener fires again on every change to the active
        // job until it is removed in onDestroy.
        activeJobListener = mActiveJobRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    String status = snapshot.child("activeStatus").getValue(String.class);
                    updateTimelineUI(status);

                    DataSnapshot orders = snapshot.child("serviceOrders");
                    boolean hasPending = false;

                    if (orders.exists()) {
                        hasPending = processPendingOrder(orders);
                    } else {
                        // When the selected node has no serviceOrders, the orders are read once
                        // from jobs/activeJob, the same user-level node that updateOrderStatus
                        // always writes to.
                        mUserRef.child("jobs").child("activeJob").child("serviceOrders")
                                .addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override public void onDataChange(@NonNull DataSnapshot primaryOrders) {
                                        if (primaryOrders.exists()) {
                                            // The result is ignored here; the card is shown from
                                            // inside processPendingOrder if a pending order is
                                            // found.
                                            processPendingOrder(primaryOrders);
                                        }
                                    }
                                    @Override public void onCancelled(@NonNull DatabaseError e) {}
                                });
                    }

                    // The fallback read above is asynchronous, so this hide runs before its result
                    // arrives, and a pending order found there still shows the card. When orders
                    // exist but none is pending any more, the card is hidden too.
                    if (!hasPending) {
                        blurBottomCard.setVisibility(View.GONE);
                        if (countDownTimer != null) countDownTimer.cancel();
                    }
                } else {
                    // With no active job, the timeline is set from the newest history entry
                    // instead.
                    checkLatestHistoryJob();
                    blurBottomCard.setVisibility(View.GONE);
                    if (countDownTimer != null) countDownTimer.cancel();
                }
            }
            @Override public void onCancelled(@NonNull DatabaseError error) {}
        });
    }

    // =========================================================
    // Finds the first order pending approval and shows it
    // =========================================================
    private boolean processPendingOrder(DataSnapshot orders) {
        boolean hasPending = false;

        // Only the first pending order, in the order Firebase returns the children, is shown; any
        // later pending orders are skipped by the break.
        for (DataSnapshot order : orders.getChildren()) {
            String orderStatus = order.child("status").getValue(String.class);

            if ("Pending Approval".equals(orderStatus)) {
                hasPending = true;
                currentOrderId = order.getKey();

                String serviceName = order.child("serviceName").getValue(String.class);
                Long timestamp = order.child("timestamp").getValue(Long.class);

                // Read prices and discount
                Double basePrice = 0.0;
                Integer discountPercent = 0;
                Double finalPrice = 0.0;

                // Values go through String.valueOf, so both numbers and numeric strings parse. If
                // a parse fails, that field and the ones after it keep their zero defaults.
                try {
                    if (order.hasChild("basePrice")) {
                        basePrice = Double.parseDouble(String.valueOf(order.child("basePrice").getValue()));
                    }
                    if (order.hasChild("discountPercent")) {
                        discountPercent = Integer.parseInt(String.valueOf(order.child("discountPercent").getValue()));
                    }
                    if (order.hasChild("finalPrice")) {
                        finalPrice = Double.parseDouble(String.valueOf(order.child("finalPrice").getValue()));
                    }
                } catch (Exception e) {
                }

                showServiceOrderCard(serviceName, timestamp, basePrice, discountPercent, finalPrice);
                break;
            }
        }
        return hasPending;
    }

    private void checkLatestHistoryJob() {
        DatabaseReference historyRef;
        if (activeVehicleId != null && !activeVehicleId.isEmpty()) {
            historyRef = mUserRef.child("vehicles").child(activeVehicleId).child("history");
        } else {
            historyRef = mUserRef.child("jobs").child("history");
        }

        // Sorting by timestamp and keeping the last one gives at most one child, the most recent
        // job.
        historyRef.orderByChild("timestamp").limitToLast(1).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    for (DataSnapshot lastJob : snapshot.getChildren()) {
                        String jobStatus = lastJob.child("activeStatus").getValue(String.class);
                        if ("Done".equals(jobStatus) || "Completed".equals(jobStatus)) {
                            updateTimelineUI("Done");
                        } else {
                            updateTimelineUI("None");
                        }
                    }
                } else {
                    updateTimelineUI("None");
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {}
        });
    }

    private void updateTimelineUI(String status) {
        // A missing status is treated as "None", which leaves every step dark.
        if (status == null) status = "None";

        LinearLayout mainTimeline = findViewById(R.id.layTimeline);
        if (mainTimeline == null) return;

        // The timeline's step columns sit at child indexes 0, 2, 4, 6 and 8, and each column's
        // first child is its icon frame; a layout with any other shape will break these casts.
        LinearLayout col1 = (LinearLayout) mainTimeline.getChildAt(0);
        FrameLayout iconDone = (FrameLayout) col1.getChildAt(0);

        LinearLayout col2 = (LinearLayout) mainTimeline.getChildAt(2);
        FrameLayout iconConfirmed = (FrameLayout) col2.getChildAt(0);

        LinearLayout col3 = (LinearLayout) mainTimeline.getChildAt(4);
        FrameLayout iconStarted = (FrameLayout) col3.getChildAt(0);

        LinearLayout col4 = (LinearLayout) mainTimeline.getChildAt(6);
        FrameLayout iconCompleted = (FrameLayout) col4.getChildAt(0);

        LinearLayout col5 = (LinearLayout) mainTimeline.getChildAt(8);
        FrameLayout iconPaid = (FrameLayout) col5.getChildAt(0);

        View v1 = findViewById(R.id.view1);
        View v2 = findViewById(R.id.view2);
        View v3 = findViewById(R.id.view3);
        View v4 = findViewById(R.id.view4);

        // Reset to the default state
        iconDone.setBackgroundResource(R.drawable.bg_ls_icon_dark);
        iconConfirmed.setBackgroundResource(R.drawable.bg_ls_icon_dark);
        iconStarted.setBackgroundResource(R.drawable.bg_ls_icon_dark);
        iconCompleted.setBackgroundResource(R.drawable.bg_ls_icon_dark);
        iconPaid.setBackgroundResource(R.drawable.bg_ls_icon_dark);

        v1.setBackgroundColor(Color.parseColor("#333333"));
        v2.setBackgroundColor(Color.parseColor("#333333"));
        v3.setBackgroundColor(Color.parseColor("#333333"));
        v4.setBackgroundColor(Color.parseColor("#333333"));

        // Each later step adds to the earlier ones. For "In Progress": the first three icons and
        // connectors v1 and v2 turn gold, and v3, v4 and the last two icons stay dark. Any status
        // that is not recognised, other than "None", lights only the first icon.
        if (!status.equals("None")) {
            iconDone.setBackgroundResource(R.drawable.bg_ls_icon_gold);
        }

        if (status.equals("Started") || status.equals("In Progress") || status.equals("Done") || status.equals("Completed")) {
            v1.setBackgroundColor(Color.parseColor("#D4AF37"));
            iconConfirmed.setBackgroundResource(R.drawable.bg_ls_icon_gold);
        }

        if (status.equals("In Progress") || status.equals("Done") || status.equals("Completed")) {
            v2.setBackgroundColor(Color.parseColor("#D4AF37"));
            iconStarted.setBackgroundResource(R.drawable.bg_ls_icon_gold);
        }

        // "Done" and "Completed" also light the last step, so a finished job is shown as paid as
        // well.
        if (status.equals("Done") || status.equals("Completed")) {
            v3.setBackgroundColor(Color.parseColor("#D4AF37"));
            v4.setBackgroundColor(Color.parseColor("#D4AF37"));
            iconCompleted.setBackgroundResource(R.drawable.bg_ls_icon_gold);
            iconPaid.setBackgroundResource(R.drawable.bg_ls_icon_gold);
        }
    }

    // =========================================================
    // Shows the service order card with pricing and countdown
    // =========================================================
    private void showServiceOrderCard(String serviceName, Long timestamp, Double basePrice, Integer discountPercent, Double finalPrice) {
        blurBottomCard.setVisibility(View.VISIBLE);

        // A null service name is shown as the text "null".
        String msgEn = "Service Requested: " + serviceName;
        // A fixed second line in Arabic follows the English message.
        String msgAr = "\n\u064a\u0631\u062c\u0649 \u0627\u0644\u0645\u0648\u0627\u0641\u0642\u0629 \u0644\u0644\u0628\u062f\u0621 \u0641\u064a \u0627\u0644\u0639\u0645\u0644.";
        tvMechanicMsg.setText(msgEn + msgAr);

        // Three-hour countdown from the order timestamp
        if (timestamp != null) {
            // 3 × 60 × 60 × 1000 = 10,800,000 ms, counted from the order's timestamp, not from
            // when the screen opened.
            long threeHoursInMillis = 3L * 60L * 60L * 1000L;
            long expirationTime = timestamp + threeHoursInMillis;
            startCountdownTimer(expirationTime);
        }

        // Show and format the prices
        if (basePrice > 0) {
            pricingDivider.setVisibility(View.VISIBLE);

            if (discountPercent > 0) {
                layBasePriceRow.setVisibility(View.VISIBLE);
                layDiscountRow.setVisibility(View.VISIBLE);

                // Doubles are joined as Java prints them, so 250 becomes "250.0 EGP".
                tvBasePrice.setText(basePrice + " EGP");
                tvDiscount.setText(discountPercent + "% Off");
                tvFinalPrice.setText(finalPrice + " EGP");
            } else {
                layBasePriceRow.setVisibility(View.GONE);
                layDiscountRow.setVisibility(View.GONE);

                // Without a discount only the base price is shown as the final price, and any
                // stored finalPrice is ignored.
                tvFinalPrice.setText(basePrice + " EGP");
            }
        } else {
            pricingDivider.setVisibility(View.GONE);
            layBasePriceRow.setVisibility(View.GONE);
            layDiscountRow.setVisibility(View.GONE);
            tvFinalPrice.setText("TBD (To Be Determined)");
        }
    }

    private void startCountdownTimer(long expirationTimeMillis) {
        // Cancelling first stops an older order's timer from still changing the countdown text.
        if (countDownTimer != null) countDownTimer.cancel();

        long timeLeftInMillis = expirationTimeMillis - System.currentTimeMillis();

        // An order already past its three hours shows zeros and hides the card without starting a
        // timer.
        if (timeLeftInMillis <= 0) {
            tvCountdown.setText("00:00:00");
            blurBottomCard.setVisibility(View.GONE);
            return;
        }

        countDownTimer = new CountDownTimer(timeLeftInMillis, 1000) {
            public void onTick(long millisUntilFinished) {
                // Example with 3,725,000 ms left: hours = 1, the remainder 125,000 gives 2
                // minutes, and 3,725,000 mod 60,000 = 5,000 gives 5 seconds, so the text is
                // "01:02:05".
                int hours = (int) (millisUntilFinished / (1000 * 60 * 60));
                int minutes = (int) ((millisUntilFinished % (1000 * 60 * 60)) / (1000 * 60));
                int seconds = (int) ((millisUntilFinished % (1000 * 60)) / 1000);
                String timeFormatted = String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds);
                tvCountdown.setText(timeFormatted);
            }

            public void onFinish() {
                tvCountdown.setText("00:00:00");
                // The card hides when time runs out, but the order's status in the database is not
                // changed.
                blurBottomCard.setVisibility(View.GONE);
            }
        }.start();
    }

    private void updateOrderStatus(String newStatus) {
        if (!currentOrderId.isEmpty()) {

            if (activeVehicleId != null && !activeVehicleId.isEmpty()) {
                // With a vehicle selected, the status is written to the vehicle's copy of the
                // order first, with no completion callback.
                mUserRef.child("vehicles").child(activeVehicleId).child("activeJob").child("serviceOrders").child(currentOrderId).child("status").setValue(newStatus);
            }

            // The user-level copy is always written as well, and only its success shows the toast.
            // When the status is no longer "Pending Approval", the active job listener then hides
            // the card.
            mUserRef.child("jobs").child("activeJob").child("serviceOrders").child(currentOrderId).child("status")
                    .setValue(newStatus)
                    .addOnSuccessListener(aVoid -> Toast.makeText(this, "Order " + newStatus + " Successfully!", Toast.LENGTH_SHORT).show());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timer is cancelled and the job listener removed so they stop updating views after
        // the screen is gone.
        if (countDownTimer != null) countDownTimer.cancel();
        mActiveJobRef.removeEventListener(activeJobListener);
    }
}
