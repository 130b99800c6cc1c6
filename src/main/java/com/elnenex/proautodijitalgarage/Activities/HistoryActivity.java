/*
 * Lists the signed-in user's finished garage jobs from Firebase Realtime Database and turns any
 * one of them into a one-page PDF invoice saved to Downloads. onCreate starts two separate
 * one-time reads under Users/<uid>: the customer's full name, and the vehicles. Once the vehicles
 * have loaded, a live listener on jobs/history is attached. Each time it fires it rebuilds
 * UnifiedJobRecord items, using vehicleMap for car labels, sorts them newest first and gives them
 * to a new UnifiedHistoryAdapter. A card's invoice button passes that job's raw map to
 * launchMasterPdfInvoice, which draws the page on a Canvas with drawTableRow.
 */
package com.elnenex.proautodijitalgarage.Activities;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.text.Html;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.elnenex.proautodijitalgarage.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The Firebase callbacks and the PDF renderer all run on the main thread and share the fields
 * below, so no locking is used.
 */
public class HistoryActivity extends AppCompatActivity {

    private RecyclerView rvHistory;
    private LinearLayout layoutEmptyState;

    /**
     * Rebuilt in place on every history update, and the adapter is handed this same list object.
     */
    private List<UnifiedJobRecord> historyList = new ArrayList<>();

    private DatabaseReference mUserRef;
    /**
     * Stays null until the vehicle read finishes and fetchHistoryFromFirebase attaches the
     * listener, which is why onDestroy checks it.
     */
    private ValueEventListener historyListener;
    private UnifiedHistoryAdapter adapter; // Declare the RecyclerView adapter

    // Variables for PDF printing
    private String currentCustomerName = "Valued Customer";

    // Map to store all cars (to find the car name by its ID)
    private Map<String, String> vehicleMap = new HashMap<>();

    @SuppressLint("MissingInflatedId")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        // Builds a VmPolicy with no detections enabled and installs it, replacing any VM policy
        // set earlier in the process.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        rvHistory = findViewById(R.id.rvHistory); // Bind RecyclerView
        layoutEmptyState = findViewById(R.id.layoutEmptyState);

        rvHistory.setLayoutManager(new LinearLayoutManager(this));
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        // Every later read hangs off mUserRef, so with no signed-in user all data comes from
        // Users/test_user_id.
        String currentUserId = FirebaseAuth.getInstance().getUid();
        if (currentUserId == null || currentUserId.isEmpty()) currentUserId = "test_user_id";
        mUserRef = FirebaseDatabase.getInstance().getReference("Users").child(currentUserId);

        // These two reads do not wait for each other; the invoice prints whatever
        // currentCustomerName holds at the moment of the tap, which may still be the default.
        fetchCustomerName();
        fetchVehiclesThenHistory(); // Fetch cars first, then jobs
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The history listener is attached only once the cars have loaded, and is removed so it
        // stops updating the list after the screen is gone.
        if (historyListener != null) mUserRef.child("jobs").child("history").removeEventListener(historyListener);
    }

    private void fetchCustomerName() {
        // One-time read; if it fails or the node is absent, the default "Valued Customer" stays.
        mUserRef.child("fullName").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists() && snapshot.getValue() != null) {
                    currentCustomerName = snapshot.getValue(String.class);
                }
            }
            @Override
            public void onCancelled(@NonNull DatabaseError error) {}
        });
    }

// ============================================================================
// Fetch ALL vehicles from Firebase to map ID to Name
    // ============================================================================
    private void fetchVehiclesThenHistory() {
        // One-time read of the vehicles, which must finish, successfully or not, before the jobs
        // listener is attached.
        mUserRef.child("vehicles").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Clearing first keeps only cars from this read in the map.
                vehicleMap.clear();
                if (snapshot.exists()) {
                    for (DataSnapshot child : snapshot.getChildren()) {
                        String id = child.getKey();
                        String model = child.child("carModel").getValue(String.class);
                        String plate = child.child("plateNumber").getValue(String.class);
                        // Cars without carModel are left out, so jobs pointing at them take the
                        // fallback label later. With model "Sedan" and plate "XYZ 12" the label is
                        // "Sedan (XYZ 12)"; with an empty plate it is just "Sedan".
                        if (model != null) {
                            String fullCarName = plate != null && !plate.isEmpty() ? model + " (" + plate + ")" : model;
                            vehicleMap.put(id, fullCarName);
                        }
                    }
                    // Attaching the history listener only now means the first render already has
                    // the car names.
                    fetchHistoryFromFirebase();
                } else {
                    // Check old root structure if vehicles node is empty
                    mUserRef.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot rootSnapshot) {
                            // Fallback for a single car stored directly on the user node: its
                            // carModel goes in under the key "root_car", which jobs reach through
                            // the first-value fallback.
                            String oldModel = rootSnapshot.child("carModel").getValue(String.class);
                            if (oldModel != null) vehicleMap.put("root_car", oldModel);
                            fetchHistoryFromFirebase();
                        }
                        @Override
                        public void onCancelled(@NonNull DatabaseError error) { fetchHistoryFromFirebase(); }
                    });
                }
            }
            @Override
            public void onCancelled(@NonNull DatabaseError error) { fetchHistoryFromFirebase(); }
        });
    }

    // Time extraction
    private String extractTimeOnly(DataSnapshot snap) {
        // Turns a stored time into display text. Epoch milliseconds become a 12-hour time. Text
        // with a comma keeps the part after the first comma. Anything else is shown as it is, and
        // an absent or null node gives "--:--".
        if (snap != null && snap.exists() && snap.getValue() != null) {
            String rawValue = String.valueOf(snap.getValue());
            try {
                long millis = Long.parseLong(rawValue);
                // Only numbers above 10^12 count as milliseconds and are formatted in English, for
                // example "03:15 PM". A small number such as "42" parses but falls through and is
                // returned as "42".
                if (millis > 1000000000000L) {
                    return new SimpleDateFormat("hh:mm a", Locale.ENGLISH).format(new Date(millis));
                }
            } catch (Exception ignored) {}

            // "12 Jan, 03:15 PM" gives "03:15 PM". Only the second piece is kept, so "a, b, c"
            // gives "b".
            if (rawValue.contains(",")) {
                String[] parts = rawValue.split(",");
                if (parts.length > 1) return parts[1].trim();
            }
            return rawValue;
        }
        return "--:--";
    }

    // ============================================================================
// Fetch JOBS and link them to the correct Car Name
    // ============================================================================
    private void fetchHistoryFromFirebase() {
        // A live listener: it fires once with the current data and again on every change under
        // jobs/history, and each time the list is rebuilt from scratch.
        historyListener = mUserRef.child("jobs").child("history").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                historyList.clear();
                if (snapshot.exists()) {
                    for (DataSnapshot child : snapshot.getChildren()) {
                        String jobId = child.getKey();
                        // A job needs both mainServiceName and an integer mainServicePrice to
                        // appear, checked below.
                        String mainServiceName = child.child("mainServiceName").getValue(String.class);

                        Integer mainServicePrice = null;
                        if (child.hasChild("mainServicePrice")) {
                            // The price goes through String.valueOf and Integer.parseInt, so a
                            // stored double like 350.0 becomes "350.0", fails to parse and leaves
                            // mainServicePrice null. A job without a name or an integer price is
                            // left out of the list.
                            try { mainServicePrice = Integer.parseInt(String.valueOf(child.child("mainServicePrice").getValue())); } catch (Exception ignored) {}
                        }

                        // Get Vehicle ID from the Job node
                        String vId = child.child("vehicleId").getValue(String.class);
                        // Stays "Vehicle" only when vehicleMap is empty. With an unknown or
                        // missing vehicleId, the first value the HashMap iterates is used, which
                        // with several cars is not tied to the order they were read in.
                        String carNameToDisplay = "Vehicle";

                        // Check if this ID exists in our map
                        if (vId != null && vehicleMap.containsKey(vId)) {
                            carNameToDisplay = vehicleMap.get(vId);
                        } else if (!vehicleMap.isEmpty()) {
                            // Fall back to the first car if the vehicle ID is missing or unknown
                            carNameToDisplay = vehicleMap.values().iterator().next();
                        }

                        // totalCost starts at the main price and adds each approved extra. For
                        // example, main 300, approved 150, approved with cost "abc" and one
                        // pending 500 gives 300 + 150 + 0 = 450.
                        if (mainServiceName != null && mainServicePrice != null) {
                            int totalCost = mainServicePrice;
                            StringBuilder addServicesBuilder = new StringBuilder();
                            DataSnapshot addServNode = child.child("additionalServices");

                            if (addServNode.exists()) {
                                for (DataSnapshot item : addServNode.getChildren()) {
                                    String status = item.child("status").getValue(String.class);
                                    // The status match ignores case. Extras that are not approved
                                    // are neither added to the total nor listed on the card.
                                    if ("Approved".equalsIgnoreCase(status)) {
                                        String issue = item.child("issueFound").getValue(String.class);
                                        String severity = item.child("severity").getValue(String.class);
                                        int costVal = 0;
                                        // A missing or non-integer cost counts as 0, but the line
                                        // is still listed, showing "(0 EGP)".
                                        try { costVal = Integer.parseInt(String.valueOf(item.child("additionalCost").getValue())); } catch (Exception ignored) {}

                                        totalCost += costVal;
                                        // Gold is the default colour. "high"/"critical" is tested
                                        // before "medium", so a severity like "medium-high" is
                                        // shown in red.
                                        String colorHex = "#D4AF37";
                                        if (severity != null) {
                                            String sev = severity.toLowerCase();
                                            if (sev.contains("high") || sev.contains("critical")) colorHex = "#E53935";
                                            else if (sev.contains("medium")) colorHex = "#FB8C00";
                                            else if (sev.contains("low")) colorHex = "#43A047";
                                        }

                                        // Builds an HTML fragment with one bullet line per
                                        // approved extra, each ending in <br>. The adapter renders
                                        // it with Html.fromHtml.
                                        addServicesBuilder.append("&#8226; ").append(issue != null ? issue : "Service");
                                        if (severity != null && !severity.trim().isEmpty() && !severity.equals("null")) {
                                            addServicesBuilder.append(" <b><font color='").append(colorHex).append("'>[").append(severity.toUpperCase()).append("]</font></b>");
                                        }
                                        addServicesBuilder.append(" <font color='#888888'>(").append(costVal).append(" EGP)</font><br>");
                                    }
                                }
                            }

                            String time1 = extractTimeOnly(child.child("time1"));
                            String time2 = extractTimeOnly(child.child("time2"));
                            String time3 = extractTimeOnly(child.child("time3"));

                            // A missing timestamp becomes 0, so such jobs sort to the bottom.
                            Long rawTimestamp = child.child("timestamp").getValue(Long.class);
                            long sortTime = (rawTimestamp != null) ? rawTimestamp : 0;

                            // Keeps the job's whole raw map, including extras that are not
                            // approved, for the PDF, which filters them again.
                            Map<String, Object> fullJobData = (Map<String, Object>) child.getValue();

                            // Create record with the found car name
                            UnifiedJobRecord record = new UnifiedJobRecord(jobId, carNameToDisplay, mainServiceName, addServicesBuilder.toString(), totalCost, time1, time2, time3, sortTime, fullJobData);
                            historyList.add(record);
                        }
                    }
                }

                // Newest first. Collections.sort is stable, so jobs with equal timestamps keep the
                // order the snapshot gave them.
                Collections.sort(historyList, (o1, o2) -> Long.compare(o2.rawSortTime, o1.rawSortTime));

                // An empty result hides the list and shows the empty state. Otherwise a new
                // adapter is set on every update.
                if (historyList.isEmpty()) {
                    rvHistory.setVisibility(android.view.View.GONE);
                    layoutEmptyState.setVisibility(android.view.View.VISIBLE);
                } else {
                    rvHistory.setVisibility(android.view.View.VISIBLE);
                    layoutEmptyState.setVisibility(android.view.View.GONE);
                    adapter = new UnifiedHistoryAdapter(historyList);
                    rvHistory.setAdapter(adapter);
                }
            }
            @Override
            public void onCancelled(@NonNull DatabaseError error) {}
        });
    }

    // ============================================================================
// PDF Printing (long descriptions are wrapped)
// ============================================================================
    public void launchMasterPdfInvoice(Map<String, Object> data, String jobId, int totalPrice) {
        // data is the record's jobData map taken from the snapshot.
        if (data == null) return;
        Toast.makeText(this, "Generating Invoice PDF...", Toast.LENGTH_SHORT).show();

        PdfDocument pdfDocument = new PdfDocument();
        // Exactly one 1200 x 1700 page is created and every coordinate below is absolute on it;
        // currentY only grows as rows are added.
        int pageWidth = 1200;
        int pageHeight = 1700;

        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, 1).create();
        PdfDocument.Page page = pdfDocument.startPage(pageInfo);
        Canvas canvas = page.getCanvas();
        Paint paint = new Paint();
        TextPaint textPaint = new TextPaint();

        int darkColor = Color.parseColor("#050505"); // Very Dark Background
        int goldColor = Color.parseColor("#C59B6D"); // Premium Gold
        int textColor = Color.parseColor("#333333");
        int grayColor = Color.parseColor("#F5F5F5");

        paint.setColor(darkColor);
        // A dark header band across the top 250 units, which the title texts are drawn over.
        canvas.drawRect(0, 0, pageWidth, 250, paint);

        paint.setColor(goldColor);
        paint.setTextSize(65);
        paint.setFakeBoldText(true);
        canvas.drawText("PRO AUTO SERVICE", 80, 120, paint);

        paint.setColor(Color.WHITE);
        paint.setTextSize(30);
        paint.setFakeBoldText(false);
        canvas.drawText("Master Job Invoice", 80, 170, paint);

        paint.setColor(goldColor);
        paint.setTextSize(80);
        paint.setFakeBoldText(true);
        // The same Paint is reused for everything, so each right-aligned draw is followed by a
        // reset to LEFT, which later drawText calls and drawTableRow assume.
        paint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText("INVOICE", pageWidth - 80, 150, paint);
        paint.setTextAlign(Paint.Align.LEFT);

        Long tsObj = null;
        // The timestamp goes through String.valueOf and parseLong, so a missing key (the text
        // "null") or a non-integer value fails and leaves the date blank.
        try { tsObj = Long.parseLong(String.valueOf(data.get("timestamp"))); } catch (Exception ignored){}
        String dateStr = tsObj != null ? new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.ENGLISH).format(new Date(tsObj)) : "";

        paint.setColor(textColor);
        paint.setTextSize(35);
        paint.setFakeBoldText(true);
        canvas.drawText("Billed To:", 80, 350, paint);
        paint.setFakeBoldText(false);
        canvas.drawText(currentCustomerName, 80, 400, paint);

        paint.setFakeBoldText(true);
        paint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText("Date: ", pageWidth - 80, 350, paint);
        paint.setFakeBoldText(false);
        canvas.drawText(dateStr, pageWidth - 80, 400, paint);
        paint.setTextAlign(Paint.Align.LEFT);

        // The gold header bar covers y 500 to 580, and rows start at its bottom edge.
        int tableStartY = 500;
        paint.setColor(goldColor);
        canvas.drawRect(80, tableStartY, pageWidth - 80, tableStartY + 80, paint);

        paint.setColor(darkColor);
        paint.setTextSize(32);
        paint.setFakeBoldText(true);
        canvas.drawText("Service / Description", 100, tableStartY + 55, paint);
        paint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText("Cost (EGP)", pageWidth - 100, tableStartY + 55, paint);
        paint.setTextAlign(Paint.Align.LEFT);

        // Row font size; rows start below the header
        int currentY = tableStartY + 80;
        paint.setTextSize(30);

        // The main service row is always shaded. Its name and price are printed as stored, and
        // String.valueOf turns an absent value into the text "null".
        currentY = drawTableRow(canvas, paint, String.valueOf(data.get("mainServiceName")), String.valueOf(data.get("mainServicePrice")), currentY, true, grayColor, textColor);

        if (data.containsKey("additionalServices")) {
            Map<String, Object> addServices = (Map<String, Object>) data.get("additionalServices");
            // Shading alternates between approved extras, starting unshaded right after the shaded
            // main row.
            boolean isShaded = false;

            for (Object obj : addServices.values()) {
                Map<String, Object> svc = (Map<String, Object>) obj;
                // Uses the same approved-only rule as the card, so the rows listed here are the
                // ones summed into totalPrice.
                String status = String.valueOf(svc.get("status"));

                if ("Approved".equalsIgnoreCase(status)) {
                    // drawTableRow truncates titles that are too long
                    String title = "+ " + String.valueOf(svc.get("issueFound"));

                    int rowEndY = drawTableRow(canvas, paint, title, String.valueOf(svc.get("additionalCost")), currentY, isShaded, grayColor, textColor);
                    currentY = rowEndY;

                    // Advanced Mechanic Details (Clean & Wrapped)
                    String severity = svc.containsKey("severity") ? String.valueOf(svc.get("severity")) : null;
                    String part = svc.containsKey("partOption") ? String.valueOf(svc.get("partOption")) : null;
                    String note = svc.containsKey("mechanicNote") ? String.valueOf(svc.get("mechanicNote")) : null;

                    boolean hasDetails = false;

                    // Draw Severity safely
                    if (severity != null && !severity.equals("null") && !severity.trim().isEmpty()) {
                        paint.setTextSize(24);
                        paint.setFakeBoldText(false);
                        paint.setColor(Color.parseColor("#888888"));
                        canvas.drawText("Severity:", 140, currentY + 30, paint);

                        String sev = severity.toLowerCase();
                        // Same severity-to-colour rules as the card's HTML, with gold as the
                        // fallback.
                        if (sev.contains("high") || sev.contains("critical")) paint.setColor(Color.parseColor("#E53935"));
                        else if (sev.contains("medium")) paint.setColor(Color.parseColor("#FB8C00"));
                        else if (sev.contains("low")) paint.setColor(Color.parseColor("#43A047"));
                        else paint.setColor(goldColor); // Fallback color

                        paint.setFakeBoldText(true);
                        canvas.drawText(severity.toUpperCase(), 250, currentY + 30, paint);
                        currentY += 40;
                        hasDetails = true;
                    }

                    // Draw Parts safely
                    if (part != null && !part.equals("null") && !part.trim().isEmpty()) {
                        paint.setTextSize(24);
                        paint.setFakeBoldText(false);
                        paint.setColor(Color.parseColor("#888888"));
                        canvas.drawText("Part:", 140, currentY + 30, paint);

                        paint.setColor(Color.parseColor("#333333"));
                        canvas.drawText(part, 210, currentY + 30, paint);
                        currentY += 40;
                        hasDetails = true;
                    }

                    // DRAW MECHANIC NOTE USING STATIC LAYOUT (Automatic Text Wrapping)
                    if (note != null && !note.equals("null") && !note.trim().isEmpty()) {
                        paint.setTextSize(24);
                        paint.setFakeBoldText(false);
                        paint.setColor(Color.parseColor("#888888"));
                        canvas.drawText("Notes:", 140, currentY + 30, paint);

                        textPaint.setColor(Color.parseColor("#555555"));
                        textPaint.setTextSize(24);

                        // An 800-wide block starting at x 230 ends at 1030, inside the table's
                        // right edge of 1120.
                        int maxWidth = pageWidth - 400; // Set max width for the text block
                        StaticLayout staticLayout = new StaticLayout(note, textPaint, maxWidth, Layout.Alignment.ALIGN_NORMAL, 1.2f, 0.0f, false);

                        // save, translate and restore let StaticLayout draw from its own origin,
                        // and restore undoes the shift before the next drawText.
                        canvas.save();
                        canvas.translate(230, currentY + 6);
                        staticLayout.draw(canvas);
                        canvas.restore();

                        // A note that wraps onto several lines pushes the following rows down by
                        // its full laid-out height.
                        currentY += staticLayout.getHeight() + 30; // Advance Y by the wrapped height
                        hasDetails = true;
                    }

                    // The grey line runs from just under the row to the last detail. The stroke
                    // width is put back because the Paint is shared.
                    if (hasDetails) {
                        paint.setColor(Color.parseColor("#E0E0E0"));
                        paint.setStrokeWidth(3);
                        canvas.drawLine(120, rowEndY + 10, 120, currentY - 10, paint); // Vertical line beside the details
                        paint.setStrokeWidth(1);
                        currentY += 20; // Padding between items
                    }

                    // Toggled only for approved extras, so skipped ones do not break the
                    // alternation.
                    isShaded = !isShaded;
                }
            }
        }

        // Totals
        int totalY = currentY + 40;
        paint.setColor(goldColor);
        canvas.drawRect(pageWidth - 650, totalY, pageWidth - 80, totalY + 120, paint);

        paint.setColor(darkColor);
        paint.setTextSize(35);
        paint.setFakeBoldText(true);
        canvas.drawText("GRAND TOTAL:", pageWidth - 620, totalY + 75, paint);
        paint.setTextAlign(Paint.Align.RIGHT);
        // The total comes from the caller, that is the record's totalCost, and is not recomputed
        // from data.
        canvas.drawText(totalPrice + " EGP", pageWidth - 110, totalY + 75, paint);
        paint.setTextAlign(Paint.Align.LEFT);

        // Footer
        paint.setColor(Color.GRAY);
        paint.setTextSize(25);
        paint.setFakeBoldText(false);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText("Thank you for choosing Pro Auto Service!", pageWidth / 2f, pageHeight - 100, paint);

        // The page must be finished before writeTo.
        pdfDocument.finishPage(page);

        try {
            // The millisecond stamp gives each export its own file name instead of overwriting the
            // last one.
            String fileName = "Pro_Auto_Invoice_" + System.currentTimeMillis() + ".pdf";
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName);
            // try-with-resources closes the stream, and the document is closed on both the success
            // and the IOException path.
            try (FileOutputStream fos = new FileOutputStream(file)) {
                pdfDocument.writeTo(fos);
            }
            pdfDocument.close();
            Toast.makeText(this, "Invoice Saved to Downloads Folder!", Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "Error saving invoice: " + e.getMessage(), Toast.LENGTH_LONG).show();
            pdfDocument.close();
        }
    }

    // Table row drawing helper
    private int drawTableRow(Canvas canvas, Paint paint, String name, String price, int y, boolean isShaded, int shadeColor, int borderColor) {
        // Draws one fixed 80-high row from x 80 to 1120, the page width 1200 minus the margins,
        // and returns the next row's top. For example y = 580 draws text at baseline 635 and
        // returns 660.
        if (isShaded) {
            paint.setColor(shadeColor);
            canvas.drawRect(80, y, 1120, y + 80, paint);
        }
        paint.setColor(borderColor);
        paint.setFakeBoldText(true);
// Prevent long names from overlapping the price
        String safeName = name.length() > 45 ? name.substring(0, 42) + "..." : name;
        canvas.drawText(safeName, 100, y + 55, paint);
        paint.setFakeBoldText(false);
        paint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(price, 1100, y + 55, paint);
        paint.setTextAlign(Paint.Align.LEFT);
        return y + 80;
    }

    /**
     * One card's data: display strings already resolved, totalCost including the approved extras,
     * rawSortTime used only for ordering, and jobData used only by the invoice.
     */
    static class UnifiedJobRecord {
        String jobId, carName, mainName, addServicesHtml;
        int totalCost;
        String time1, time2, time3;
        long rawSortTime;
        Map<String, Object> jobData;

        public UnifiedJobRecord(String jobId, String carName, String mainName, String addServicesHtml, int totalCost, String time1, String time2, String time3, long rawSortTime, Map<String, Object> jobData) {
            this.jobId = jobId;
            this.carName = carName;
            this.mainName = mainName;
            this.addServicesHtml = addServicesHtml;
            this.totalCost = totalCost;
            this.time1 = time1;
            this.time2 = time2;
            this.time3 = time3;
            this.rawSortTime = rawSortTime;
            this.jobData = jobData;
        }
    }

    /**
     * Shows one item_history_card per record. Each card's button hands that record's data to the
     * activity's invoice method.
     */
    class UnifiedHistoryAdapter extends RecyclerView.Adapter<UnifiedHistoryAdapter.ViewHolder> {
        private List<UnifiedJobRecord> records;

        public UnifiedHistoryAdapter(List<UnifiedJobRecord> records) {
            this.records = records;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_history_card, parent, false);
            return new ViewHolder(view);
        }

        @SuppressLint("MissingInflatedId")
        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            UnifiedJobRecord record = records.get(position);

            // jobId is the snapshot child key and is upper-cased with Locale.ROOT, so the result
            // does not change with the device language.
            holder.tvJobId.setText(record.jobId.toUpperCase(Locale.ROOT));
            holder.tvMainServiceName.setText(record.mainName);
            holder.tvTotalCost.setText(record.totalCost + " EGP");

            // Bind the Car Name we mapped earlier
            if (record.carName != null && !record.carName.isEmpty()) {
                holder.tvCarName.setVisibility(View.VISIBLE);
                holder.tvCarName.setText(record.carName);
            } else {
                holder.tvCarName.setVisibility(View.GONE);
            }

            // addServicesHtml comes from StringBuilder.toString, so it is "" rather than null when
            // no extras were approved, and the section is then hidden.
            if (record.addServicesHtml.isEmpty()) {
                holder.layAdditional.setVisibility(View.GONE);
            } else {
                holder.layAdditional.setVisibility(View.VISIBLE);
                holder.tvAdditionalServices.setText(Html.fromHtml(record.addServicesHtml, Html.FROM_HTML_MODE_LEGACY));
            }

            holder.tvTime1.setText(record.time1);
            holder.tvTime2.setText(record.time2);
            holder.tvTime3.setText(record.time3);

            // The click handler is set again on every bind, so a recycled holder always acts on
            // the record it currently shows.
            holder.btnViewInvoice.setOnClickListener(v -> {
                launchMasterPdfInvoice(record.jobData, record.jobId, record.totalCost);
            });
        }

        @Override
        public int getItemCount() {
            return records.size();
        }

        /**
         * Looks up each view once per holder. btnViewInvoice is a LinearLayout that works as the
         * tap target.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            TextView tvJobId, tvCarName, tvMainServiceName, tvTotalCost, tvAdditionalServices;
            LinearLayout layAdditional, btnViewInvoice;
            TextView tvTime1, tvTime2, tvTime3;

            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                tvJobId = itemView.findViewById(R.id.tvJobId);
                tvCarName = itemView.findViewById(R.id.tvCarName); // Bind the Car Name TextView
                tvMainServiceName = itemView.findViewById(R.id.tvMainServiceName);
                tvTotalCost = itemView.findViewById(R.id.tvTotalCost);
                tvAdditionalServices = itemView.findViewById(R.id.tvAdditionalServices);
                layAdditional = itemView.findViewById(R.id.layAdditional);
                tvTime1 = itemView.findViewById(R.id.tvTime1);
                tvTime2 = itemView.findViewById(R.id.tvTime2);
                tvTime3 = itemView.findViewById(R.id.tvTime3);
                btnViewInvoice = itemView.findViewById(R.id.btnViewInvoice); // Bind the Button
            }
        }
    }
}
