/*
 * Drives a three-step car-service booking flow: choose a service card, choose one of seven dates
 * and a time slot, then review and confirm. One index, currentStep (0 to 2), picks the ViewFlipper
 * child and colours the step indicators. Continue checks the current step's selection before
 * moving forward, and Back moves one step back. Customer name and vehicle details are read once
 * from the user's node under Users, and confirming pushes a booking map under Bookings. Two nested
 * adapters report date and time taps through callbacks that store the chosen strings in this
 * activity's fields.
 */
package com.elnenex.proautodijitalgarage.Activities;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.elnenex.proautodijitalgarage.MainActivity;
import com.elnenex.proautodijitalgarage.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BookingActivity extends AppCompatActivity {

    /**
     * Index of the visible step: 0 is service, 1 is date and time, 2 is review. It is passed
     * straight to setDisplayedChild, so the flipper's children must keep this order.
     */
    private int currentStep = 0;
    private ViewFlipper stepFlipper;
    private TextView btnContinue, step1Text, step2Text, step3Text;
    private View step1Bg, step2Bg, step3Bg;

    private ConstraintLayout clOilChange, clBrakeService, clFullInspection, clAcService, clCustomService;

    /**
     * An empty name means no card has been tapped yet, which is what Continue checks on step 0.
     * The custom-service card sets the price to 0.
     */
    private String selectedServiceName = "";
    private int selectedServicePrice = 0;

    private TextView clOilText, clBrakeText, clFullText, clACText, clDontText, tvSelectedServiceInfo;
    private RecyclerView rvDates, rvTimes;
    private DateAdapter dateAdapter;
    private TimeAdapter timeAdapter;
    private List<DateItem> dateList = new ArrayList<>();
    private List<TimeItem> timeList = new ArrayList<>();

    private TextView tvFinalService, tvFinalDate, tvFinalTime, tvFinalCost;
    private EditText etSymptomDescription;

    /**
     * Both stay empty until a row is tapped. selectedDate holds the "EEE, dd MMM yyyy" string of
     * the chosen DateItem, not the short parts shown in the row.
     */
    private String selectedDate = "";
    private String selectedTime = "";
    /**
     * These defaults are what gets submitted if the asynchronous user fetch has not finished yet
     * or the record lacks these fields.
     */
    private String currentCustomerName = "Valued Customer";
    private String currentCarModel = "Unknown Vehicle";
    private String currentPlateNumber = "N/A";
    private String activeVehicleId = "";

    /**
     * Points at this user's node. It is assigned in onCreate before fetchCustomerData reads from
     * it.
     */
    private DatabaseReference mUserRef;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_booking);

        // 1. تهيئة فايربيز
        String uid = FirebaseAuth.getInstance().getUid();
        if (uid == null) uid = "test_user_id";
        mUserRef = FirebaseDatabase.getInstance().getReference("Users").child(uid);

        // 🌟 الاستقبال الذكي للعربية اللي مختارها عشان يحجزلها!
        activeVehicleId = MainActivity.SELECTED_VEHICLE_ID;

        // Order matters. initViews must run first because every later call uses the view fields.
        // The lists are filled before setupRecyclerViews hands them to the adapters.
        initViews();
        fetchCustomerData();
        setupStep1Listeners();
        populateDatesAndTimes();
        setupRecyclerViews();

        findViewById(R.id.btnBack).setOnClickListener(v -> handleBackPress());

        // A single button serves all three steps. Steps 0 and 1 validate and advance. Step 2
        // submits, and its "Confirm Booking" label is reset to "Continue →" when the user goes
        // back.
        btnContinue.setOnClickListener(v -> {
            if (currentStep == 0) {
                if (selectedServiceName.isEmpty()) {
                    Toast.makeText(this, "Please select a service", Toast.LENGTH_SHORT).show();
                    return;
                }
                // For example, picking the brake card gives its label text followed by " selected
                // • ~1800 EGP".
                tvSelectedServiceInfo.setText(selectedServiceName + " selected • ~" + selectedServicePrice + " EGP");
                currentStep = 1;
                updateUIForStep();
            } else if (currentStep == 1) {
                if (selectedDate.isEmpty() || selectedTime.isEmpty()) {
                    Toast.makeText(this, "Please select a date and time", Toast.LENGTH_SHORT).show();
                    return;
                }
                tvFinalService.setText("Service: " + selectedServiceName);
                tvFinalDate.setText("Date: " + selectedDate);
                tvFinalTime.setText("Time: " + selectedTime);
                tvFinalCost.setText("Estimated Cost: ~" + selectedServicePrice + " EGP");

                btnContinue.setText("Confirm Booking");
                currentStep = 2;
                updateUIForStep();
            } else if (currentStep == 2) {
                submitBookingToFirebase();
            }
        });
    }

    private void initViews() {
        stepFlipper = findViewById(R.id.stepFlipper);
        btnContinue = findViewById(R.id.btnContinue);
        step1Bg = findViewById(R.id.step1Bg);
        step2Bg = findViewById(R.id.step2Bg);
        step3Bg = findViewById(R.id.step3Bg);
        step1Text = findViewById(R.id.step1Text);
        step2Text = findViewById(R.id.step2Text);
        step3Text = findViewById(R.id.step3Text);

        clOilChange = findViewById(R.id.clOilChange);
        clBrakeService = findViewById(R.id.clBrakeService);
        clFullInspection = findViewById(R.id.clFullInspection);
        clAcService = findViewById(R.id.clAcService);
        clCustomService = findViewById(R.id.clCustomService);

        clOilText = findViewById(R.id.clOilText);
        clBrakeText = findViewById(R.id.clBrakeText);
        clFullText = findViewById(R.id.clFullText);
        clACText = findViewById(R.id.clACText);
        clDontText = findViewById(R.id.clDontText);

        tvSelectedServiceInfo = findViewById(R.id.tvSelectedServiceInfo);
        rvDates = findViewById(R.id.rvDates);
        rvTimes = findViewById(R.id.rvTimes);

        tvFinalService = findViewById(R.id.tvFinalService);
        tvFinalDate = findViewById(R.id.tvFinalDate);
        tvFinalTime = findViewById(R.id.tvFinalTime);
        tvFinalCost = findViewById(R.id.tvFinalCost);
        etSymptomDescription = findViewById(R.id.etSymptomDescription);

        // Called here so the indicators show step 0 on first display. It relies on every step view
        // found above being non-null.
        updateUIForStep();
    }

    // 🌟 جلب كل البيانات (الاسم، والعربية من جوه المصفوفة vehicles)
    private void fetchCustomerData() {
        // Reads the user node once rather than listening for changes. The callback arrives later
        // on the main thread, and errors in onCancelled are ignored, leaving the default name and
        // vehicle values.
        mUserRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    if (snapshot.hasChild("fullName")) {
                        currentCustomerName = snapshot.child("fullName").getValue(String.class);
                    }
                    // 🌟 لو فيه عربية مختارة، هجيب بياناتها من جوه اليوزر
                    if (activeVehicleId != null && !activeVehicleId.isEmpty() && snapshot.child("vehicles").hasChild(activeVehicleId)) {
                        DataSnapshot vData = snapshot.child("vehicles").child(activeVehicleId);
                        // getValue returns null when a child is missing, so these may become null
                        // here. The checks below restore the defaults in that case.
                        currentCarModel = vData.child("carModel").getValue(String.class);
                        currentPlateNumber = vData.child("plateNumber").getValue(String.class);
                    } else {
                        // احتياطي: بيانات العربية من مستوى اليوزر نفسه
                        if (snapshot.hasChild("carModel")) currentCarModel = snapshot.child("carModel").getValue(String.class);
                        if (snapshot.hasChild("plateNumber")) currentPlateNumber = snapshot.child("plateNumber").getValue(String.class);
                    }

                    // منع القيم الفارغة
                    if (currentCarModel == null) currentCarModel = "Unknown Vehicle";
                    if (currentPlateNumber == null) currentPlateNumber = "N/A";
                }
            }
            @Override public void onCancelled(@NonNull DatabaseError error) {}
        });
    }

    /**
     * Shared by the on-screen back button and the system back key. Stepping back always resets the
     * label, since only step 2 shows "Confirm Booking". On step 0 it closes the activity.
     */
    private void handleBackPress() {
        if (currentStep > 0) {
            currentStep--;
            btnContinue.setText("Continue →");
            updateUIForStep();
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        if (currentStep > 0) {
            handleBackPress();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Resets all three indicators to inactive and grey, then activates every step up to the
     * current one. For example, currentStep 1 lights indicators 1 and 2, giving a progress-bar
     * effect.
     */
    private void updateUIForStep() {
        stepFlipper.setDisplayedChild(currentStep);
        step1Bg.setBackgroundResource(R.drawable.bg_book_step_inactive);
        step2Bg.setBackgroundResource(R.drawable.bg_book_step_inactive);
        step3Bg.setBackgroundResource(R.drawable.bg_book_step_inactive);
        step1Text.setTextColor(Color.parseColor("#888888"));
        step2Text.setTextColor(Color.parseColor("#888888"));
        step3Text.setTextColor(Color.parseColor("#888888"));

        if (currentStep == 0) {
            step1Bg.setBackgroundResource(R.drawable.bg_book_step_active);
            step1Text.setTextColor(Color.WHITE);
        } else if (currentStep == 1) {
            step1Bg.setBackgroundResource(R.drawable.bg_book_step_active);
            step2Bg.setBackgroundResource(R.drawable.bg_book_step_active);
            step1Text.setTextColor(Color.WHITE);
            step2Text.setTextColor(Color.WHITE);
        } else if (currentStep == 2) {
            step1Bg.setBackgroundResource(R.drawable.bg_book_step_active);
            step2Bg.setBackgroundResource(R.drawable.bg_book_step_active);
            step3Bg.setBackgroundResource(R.drawable.bg_book_step_active);
            step1Text.setTextColor(Color.WHITE);
            step2Text.setTextColor(Color.WHITE);
            step3Text.setTextColor(Color.WHITE);
        }
    }

    private void setupStep1Listeners() {
        // One listener is shared by all five cards. It clears every card's highlight, marks the
        // tapped one, and then compares by reference to take that card's label text and a fixed
        // price.
        View.OnClickListener cardClickListener = v -> {
            clOilChange.setBackgroundResource(R.drawable.bg_book_service_card_inactive);
            clBrakeService.setBackgroundResource(R.drawable.bg_book_service_card_inactive);
            clFullInspection.setBackgroundResource(R.drawable.bg_book_service_card_inactive);
            clAcService.setBackgroundResource(R.drawable.bg_book_service_card_inactive);
            clCustomService.setBackgroundResource(R.drawable.bg_book_service_card_inactive);
            ConstraintLayout clicked = (ConstraintLayout) v;
            clicked.setBackgroundResource(R.drawable.bg_book_service_card_active);

            if (clicked == clOilChange) {
                selectedServiceName = clOilText.getText().toString();
                selectedServicePrice = 1200;
            } else if (clicked == clBrakeService) {
                selectedServiceName = clBrakeText.getText().toString();
                selectedServicePrice = 1800;
            } else if (clicked == clFullInspection) {
                selectedServiceName = clFullText.getText().toString();
                selectedServicePrice = 2500;
            } else if (clicked == clAcService) {
                selectedServiceName = clACText.getText().toString();
                selectedServicePrice = 900;
            } else if (clicked == clCustomService) {
                selectedServiceName = clDontText.getText().toString();
                selectedServicePrice = 0;
            }
        };
        clOilChange.setOnClickListener(cardClickListener);
        clBrakeService.setOnClickListener(cardClickListener);
        clFullInspection.setOnClickListener(cardClickListener);
        clAcService.setOnClickListener(cardClickListener);
        clCustomService.setOnClickListener(cardClickListener);
    }

    /**
     * Builds seven consecutive days starting today plus nine hourly slots from 09:00 AM to 05:00
     * PM. Locale.ENGLISH keeps day and month names in English whatever the device language is.
     */
    private void populateDatesAndTimes() {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat dayFormat = new SimpleDateFormat("EEE", Locale.ENGLISH);
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd", Locale.ENGLISH);
        SimpleDateFormat monthFormat = new SimpleDateFormat("MMM", Locale.ENGLISH);
        SimpleDateFormat fullDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy", Locale.ENGLISH);

        // The first pass uses today. Each pass then advances the calendar by one day, and Calendar
        // handles month and year rollover.
        for (int i = 0; i < 7; i++) {
            Date date = calendar.getTime();
            // The short day and month are upper-cased for display. The full string is kept
            // unchanged as the value that gets stored and submitted.
            dateList.add(new DateItem(dayFormat.format(date).toUpperCase(), dateFormat.format(date), monthFormat.format(date).toUpperCase(), fullDateFormat.format(date)));
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }

        String[] times = {"09:00 AM", "10:00 AM", "11:00 AM", "12:00 PM", "01:00 PM", "02:00 PM", "03:00 PM", "04:00 PM", "05:00 PM"};
        for (String t : times) timeList.add(new TimeItem(t));
    }

    private void setupRecyclerViews() {
        // The callbacks copy the tapped item's value into the fields that Continue checks on step
        // 1.
        dateAdapter = new DateAdapter(dateList, item -> selectedDate = item.fullDate);
        rvDates.setAdapter(dateAdapter);

        timeAdapter = new TimeAdapter(timeList, item -> selectedTime = item.time);
        rvTimes.setAdapter(timeAdapter);
    }

    // 🌟 رفع الحجز بكل البيانات على فايربيز
    private void submitBookingToFirebase() {
        // Disabling the button blocks repeat taps while the write is in flight. It is re-enabled
        // only on failure, because success closes the activity.
        btnContinue.setEnabled(false);
        btnContinue.setText("Booking...");

        String symptoms = etSymptomDescription.getText().toString().trim();

        DatabaseReference bookingRef = FirebaseDatabase.getInstance().getReference("Bookings");
        // push() makes a unique, time-ordered child key on the client without a network round
        // trip. getKey returns that key as the booking id.
        String bookingId = bookingRef.push().getKey();

        Map<String, Object> bookingData = new HashMap<>();
        bookingData.put("userId", FirebaseAuth.getInstance().getUid());
        bookingData.put("fullName", currentCustomerName);
        bookingData.put("carModel", currentCarModel);
        bookingData.put("plateNumber", currentPlateNumber);
        bookingData.put("vehicleId", activeVehicleId);
        bookingData.put("serviceName", selectedServiceName);
        bookingData.put("bookingDate", selectedDate);
        bookingData.put("bookingTime", selectedTime);
        // An empty or whitespace-only description is replaced by a placeholder, so the field is
        // never blank.
        bookingData.put("symptoms", symptoms.isEmpty() ? "No additional notes" : symptoms);
        bookingData.put("status", "Pending");
        // Milliseconds since the epoch, taken on the device at submit time.
        bookingData.put("timestamp", System.currentTimeMillis());

        if (bookingId != null) {
            // On success the user sees a toast and the activity closes. On failure the button is
            // restored so the user can retry with the same data.
            bookingRef.child(bookingId).setValue(bookingData).addOnSuccessListener(aVoid -> {
                Toast.makeText(BookingActivity.this, "Booking Submitted!", Toast.LENGTH_LONG).show();
                finish();
            }).addOnFailureListener(e -> {
                btnContinue.setEnabled(true);
                btnContinue.setText("Confirm Booking");
                Toast.makeText(BookingActivity.this, "Failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            });
        }
    }

    /**
     * Holds the three display parts of a date row plus fullDate, which is the value handed back on
     * tap.
     */
    static class DateItem {
        String dayName, dayNum, month, fullDate;
        boolean isSelected = false;
        public DateItem(String d, String n, String m, String fd) { dayName = d; dayNum = n; month = m; fullDate = fd; }
    }
    static class TimeItem { String time; public TimeItem(String t) { time = t; } }

    static class DateAdapter extends RecyclerView.Adapter<DateAdapter.VH> {
        /**
         * selectedPos is -1 while nothing is chosen, so no row matches it and every row binds as
         * unselected.
         */
        List<DateItem> items; private int selectedPos = -1; OnItemClick listener;
        interface OnItemClick { void onClick(DateItem item); }
        public DateAdapter(List<DateItem> items, OnItemClick listener) { this.items = items; this.listener = listener; }
        @NonNull @Override public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) { return new VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_datee, parent, false)); }
        @Override public void onBindViewHolder(@NonNull VH holder, int position) {
            DateItem item = items.get(position);
            holder.tvDayName.setText(item.dayName); holder.tvDayNumber.setText(item.dayNum); holder.tvMonthName.setText(item.month);
            // The selected row gets a purple box with white day and month text. All other rows get
            // a dark box with grey text, and the day number keeps its layout colour.
            if (position == selectedPos) { holder.llDateContainer.setBackgroundResource(R.drawable.bg_book_icon_box_purple); holder.tvDayName.setTextColor(Color.WHITE); holder.tvMonthName.setTextColor(Color.WHITE); } else { holder.llDateContainer.setBackgroundResource(R.drawable.bg_book_icon_box_dark); holder.tvDayName.setTextColor(Color.parseColor("#888888")); holder.tvMonthName.setTextColor(Color.parseColor("#888888")); }
            // The current adapter position is read at tap time rather than the bound position, so
            // the value is correct after rebinds. Both the old and new rows are rebound, which
            // leaves exactly one highlighted. The item is then passed to the activity's callback.
            holder.itemView.setOnClickListener(v -> { int previous = selectedPos; selectedPos = holder.getAdapterPosition(); notifyItemChanged(previous); notifyItemChanged(selectedPos); listener.onClick(item); });
        }
        @Override public int getItemCount() { return items.size(); }
        class VH extends RecyclerView.ViewHolder { TextView tvDayName, tvDayNumber, tvMonthName; LinearLayout llDateContainer;
            public VH(@NonNull View iv) { super(iv); tvDayName = iv.findViewById(R.id.tvDayName); tvDayNumber = iv.findViewById(R.id.tvDayNumber); tvMonthName = iv.findViewById(R.id.tvMonthName); llDateContainer = iv.findViewById(R.id.llDateContainer); } }
    }

    static class TimeAdapter extends RecyclerView.Adapter<TimeAdapter.VH> {
        List<TimeItem> items; private int selectedPos = -1; OnItemClick listener;
        interface OnItemClick { void onClick(TimeItem item); }
        public TimeAdapter(List<TimeItem> items, OnItemClick listener) { this.items = items; this.listener = listener; }
        @NonNull @Override public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) { return new VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_timee, parent, false)); }
        @Override public void onBindViewHolder(@NonNull VH holder, int position) {
            TimeItem item = items.get(position);
            holder.tvTime.setText(item.time);
            // Selection is shown by a purple box and a visible check icon. Unselected rows hide
            // the icon with GONE, so it takes no space.
            if (position == selectedPos) { holder.llTimeContainer.setBackgroundResource(R.drawable.bg_book_icon_box_purple); holder.ivCheck.setVisibility(View.VISIBLE); } else { holder.llTimeContainer.setBackgroundResource(R.drawable.bg_book_icon_box_dark); holder.ivCheck.setVisibility(View.GONE); }
            // Works like the date adapter: it remembers the old position, stores the tapped one,
            // rebinds both rows, then reports the time item to the activity.
            holder.itemView.setOnClickListener(v -> { int previous = selectedPos; selectedPos = holder.getAdapterPosition(); notifyItemChanged(previous); notifyItemChanged(selectedPos); listener.onClick(item); });
        }
        @Override public int getItemCount() { return items.size(); }
        class VH extends RecyclerView.ViewHolder { TextView tvTime; ImageView ivCheck; LinearLayout llTimeContainer;
            public VH(@NonNull View iv) { super(iv); tvTime = iv.findViewById(R.id.tvTime); ivCheck = iv.findViewById(R.id.ivCheck); llTimeContainer = iv.findViewById(R.id.llTimeContainer); } }
    }
}
