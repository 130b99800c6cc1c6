/*
 * Shows the customer one pending extra-service request on the active job, lets them approve or
 * reject it, and on approval draws a one-page PDF invoice into the public Downloads folder.
 * onCreate builds database references under the user's node, then starts two one-shot reads: one
 * fills customerName, and the other finds the first pending request, stores its key and raw map,
 * and fills the list and totals. The buttons write the new status back. Only after that write
 * succeeds does approval call generatePdfInvoice, which reads the stored map and name, so both
 * reads should have returned before the user approves.
 */
package com.elnenex.proautodijitalgarage.Activities;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.Environment;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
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
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AdditionalServiceActivity extends AppCompatActivity {

    private RecyclerView rvInvoiceItems;

    private TextView tvTotalDueValue, tvTotalDueSecondaryValue, tvApproveBtnAr, tvApproveBtnEn;
    private LinearLayout btnApprove, btnReject;

    private DatabaseReference mUserRef, mActiveJobRef;
    /**
     * An empty value means no pending request has been found, and updateServiceStatus then does
     * nothing, so both buttons stay inert.
     */
    private String pendingRequestId = "";

    /**
     * The invoice prints this default when the fullName read has not returned yet or found no
     * value.
     */
    private String customerName = "Valued Customer";

    /**
     * The raw child map of the pending request, which the PDF reads from; it is set together with
     * pendingRequestId and stays null until a pending request is found.
     */
    private Map<String, Object> currentServiceData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_additional_service);

        rvInvoiceItems = findViewById(R.id.rvInvoiceItems);
        tvTotalDueValue = findViewById(R.id.tvTotalDueValue);
        tvTotalDueSecondaryValue = findViewById(R.id.tvTotalDueSecondaryValue);
        btnApprove = findViewById(R.id.btnApprove);
        btnReject = findViewById(R.id.btnReject);

        tvApproveBtnAr = findViewById(R.id.tvApproveBtnAr);
        tvApproveBtnEn = findViewById(R.id.tvApproveBtnEn);

        String currentUserId = FirebaseAuth.getInstance().getUid();

        // With no signed-in user, a fixed child key is used so the references below can still be
        // built.
        if (currentUserId == null) currentUserId = "test_user_id";

        mUserRef = FirebaseDatabase.getInstance().getReference("Users").child(currentUserId);
        // updateServiceStatus writes paths relative to this node, so it must point at the parent
        // of additionalServices.
        mActiveJobRef = mUserRef.child("jobs").child("activeJob");

        // Both reads are asynchronous, and their callbacks can arrive in either order.
        fetchCustomerName();
        loadPendingAdditionalService();

        findViewById(R.id.btnHome).setOnClickListener(v -> finish());

        btnReject.setOnClickListener(v -> updateServiceStatus("Rejected"));
        btnApprove.setOnClickListener(v -> updateServiceStatus("Approved"));
    }

    private void fetchCustomerName() {
        mUserRef.child("fullName").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // If the read finds nothing, the default name stays.
                if (snapshot.exists() && snapshot.getValue() != null) {
                    customerName = snapshot.getValue(String.class);
                }
            }
            @Override
            public void onCancelled(@NonNull DatabaseError error) {}
        });
    }

    private void loadPendingAdditionalService() {
        mActiveJobRef.child("additionalServices").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // If the node exists but no child is pending, nothing happens: there is no toast,
                // no finish, and pendingRequestId stays empty.
                if (snapshot.exists()) {
                    for (DataSnapshot reqSnap : snapshot.getChildren()) {
                        String status = reqSnap.child("status").getValue(String.class);

                        // Only the first pending child in snapshot order is used; the break stops
                        // at it.
                        if ("Pending Approval".equals(status)) {
                            pendingRequestId = reqSnap.getKey();
                            // The whole child is kept as a map so the invoice can read fields,
                            // such as severity and timestamp, that the screen does not show.
                            currentServiceData = (Map<String, Object>) reqSnap.getValue();

                            String issueFound = reqSnap.child("issueFound").getValue(String.class);
                            String mechanicNote = reqSnap.child("mechanicNote").getValue(String.class);
                            String partOption = reqSnap.child("partOption").getValue(String.class);
                            String imageUrl = reqSnap.child("imageUrl").getValue(String.class);

                            // A missing cost becomes 0, so the total and the button label still
                            // show a number.
                            Integer costInt = reqSnap.child("additionalCost").getValue(Integer.class);
                            int additionalCost = costInt != null ? costInt : 0;

                            setupInvoiceUI(issueFound, mechanicNote, partOption, additionalCost, imageUrl);
                            break;
                        }
                    }
                } else {
                    Toast.makeText(AdditionalServiceActivity.this, "No pending requests.", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Toast.makeText(AdditionalServiceActivity.this, "Failed to load request: " + error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The list always holds exactly one item, so the displayed total equals that item's cost; null
     * text fields get readable defaults.
     */
    private void setupInvoiceUI(String issue, String note, String option, int cost, String imageUrl) {
        List<InvoiceItem> items = new ArrayList<>();
        items.add(new InvoiceItem(
                issue != null ? issue : "Unknown Issue",
                note != null ? note : "No notes",
                option != null ? option : "N/A",
                cost,
                imageUrl
        ));

        rvInvoiceItems.setLayoutManager(new LinearLayoutManager(this));
        InvoiceAdapter adapter = new InvoiceAdapter(items);
        rvInvoiceItems.setAdapter(adapter);

        tvTotalDueValue.setText(String.valueOf(cost));
        tvTotalDueSecondaryValue.setText(String.valueOf(cost));

        // Update button text dynamically
        tvApproveBtnAr.setText("موافقة (" + cost + " ج.م)");
        // For a cost of 350 the label reads "Approve (350 EGP)", and the line above sets the
        // matching Arabic label.
        tvApproveBtnEn.setText("Approve (" + cost + " EGP)");
    }

    private void updateServiceStatus(String newStatus) {
        if (pendingRequestId.isEmpty()) return;

        Map<String, Object> updates = new HashMap<>();
        // A multi-path update relative to activeJob. For id "abc" the key is
        // "additionalServices/abc/status", so only the status field changes and the request's
        // other fields are kept.
        updates.put("additionalServices/" + pendingRequestId + "/status", newStatus);

        // Only success is handled; if the write fails there is no toast and the screen stays open.
        mActiveJobRef.updateChildren(updates).addOnSuccessListener(aVoid -> {
            Toast.makeText(this, "Request " + newStatus + " Successfully!", Toast.LENGTH_SHORT).show();

            // Approval hands off to generatePdfInvoice, which finishes the activity itself.
            // Rejection closes the screen directly.
            if (newStatus.equals("Approved")) {
                generatePdfInvoice();
            } else {
                finish();
            }
        });
    }

    /**
     * Holds the already-defaulted display values for one invoice row.
     */
    static class InvoiceItem {
        String issue, note, option, imageUrl;
        int totalCost;
        public InvoiceItem(String issue, String note, String option, int totalCost, String imageUrl) {
            this.issue = issue; this.note = note; this.option = option; this.totalCost = totalCost; this.imageUrl = imageUrl;
        }
    }

    /**
     * Binds each InvoiceItem to an item_additional_service row, with its text fields and proof
     * photo.
     */
    class InvoiceAdapter extends RecyclerView.Adapter<InvoiceAdapter.ViewHolder> {
        List<InvoiceItem> items;
        public InvoiceAdapter(List<InvoiceItem> items) { this.items = items; }
        @NonNull @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_additional_service, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            InvoiceItem item = items.get(position);
            holder.tvItemNameEn.setText(item.issue);
            holder.tvPartDetails.setText("Option: " + item.option);
            holder.tvLaborDetails.setText("Notes: " + item.note);

            // Load the mechanic's proof photo, falling back to a default image
            if (item.imageUrl != null && !item.imageUrl.isEmpty()) {
                Glide.with(holder.itemView.getContext())
                        .load(item.imageUrl)
                        .placeholder(R.drawable.audi_model)
                        .into(holder.ivProof);
            } else {
                holder.ivProof.setImageResource(R.drawable.audi_model);
            }
        }

        @Override public int getItemCount() { return items.size(); }

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView tvItemNameEn, tvPartDetails, tvLaborDetails;
            ImageView ivProof;
            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                tvItemNameEn = itemView.findViewById(R.id.tvItemNameEn);
                tvPartDetails = itemView.findViewById(R.id.tvPartDetails);
                tvLaborDetails = itemView.findViewById(R.id.tvLaborDetails);
                ivProof = itemView.findViewById(R.id.ivProof);
            }
        }
    }

    // --- INVOICE PDF GENERATOR (saved to Downloads) ---
    private void generatePdfInvoice() {
        // This guard closes the screen when no pending request was ever loaded.
        if (currentServiceData == null) {
            Toast.makeText(this, "Error: Service data is missing.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        PdfDocument document = new PdfDocument();
        // The page is 1200 by 1700 units, and every coordinate below is hard-coded to that size.
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(1200, 1700, 1).create();
        PdfDocument.Page page = document.startPage(pageInfo);

        Canvas canvas = page.getCanvas();
        Paint paint = new Paint();
        TextPaint textPaint = new TextPaint();

        // colors
        int darkColor = Color.parseColor("#0A0A0C");
        int accentColor = Color.parseColor("#A052FF");
        int lightGray = Color.parseColor("#AAAAAA");
        int tableBg = Color.parseColor("#121319");

        // 1. HEADER (Dark Header with Branding)
        paint.setColor(darkColor);
        canvas.drawRect(0, 0, 1200, 250, paint);

        paint.setColor(accentColor);
        paint.setTextSize(65);
        paint.setFakeBoldText(true);
        canvas.drawText("PRO AUTO SERVICE", 80, 120, paint);

        paint.setColor(Color.WHITE);
        paint.setTextSize(30);
        paint.setFakeBoldText(false);
        canvas.drawText("Premium Automotive Services", 80, 170, paint);

        // Invoice Title on the Right
        paint.setColor(accentColor);
        paint.setTextSize(80);
        paint.setFakeBoldText(true);
        // Right alignment makes x the right edge of the text. Alignment is reset to LEFT after
        // each right-aligned draw because the same Paint is reused and drawTableRow expects left
        // alignment.
        paint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText("INVOICE", 1120, 150, paint);
        paint.setTextAlign(Paint.Align.LEFT);

        // Data Extraction
        String issueFound = String.valueOf(currentServiceData.get("issueFound"));
        String severity = String.valueOf(currentServiceData.get("severity"));
        String partOption = String.valueOf(currentServiceData.get("partOption"));
        String costStr = String.valueOf(currentServiceData.get("additionalCost"));
        String mechanicNote = String.valueOf(currentServiceData.get("mechanicNote"));

        String formattedDate = "";
        // Firebase returns whole numbers as Long. If there is no timestamp, the date field prints
        // empty.
        Long timestamp = (Long) currentServiceData.get("timestamp");
        if (timestamp != null) {
            formattedDate = new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.ENGLISH).format(new Date(timestamp));
        }

        // 2. CUSTOMER & DATE BLOCK
        paint.setColor(lightGray);
        paint.setTextSize(35);
        paint.setFakeBoldText(true);
        canvas.drawText("Billed To:", 80, 350, paint);

        // Dark text is drawn here on the page's unpainted background, below the dark header band.
        paint.setColor(darkColor);
        paint.setFakeBoldText(false);
        paint.setTextSize(35);
        canvas.drawText(customerName, 80, 400, paint);

        paint.setColor(lightGray);
        paint.setFakeBoldText(true);
        paint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText("Date: ", 1120, 350, paint);

        paint.setColor(darkColor);
        paint.setFakeBoldText(false);
        canvas.drawText(formattedDate, 1120, 400, paint);
        paint.setTextAlign(Paint.Align.LEFT);

        // 3. TABLE HEADERS
        paint.setColor(accentColor);
        canvas.drawRect(80, 550, 1120, 630, paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(32);
        paint.setFakeBoldText(true);
        canvas.drawText("Description", 100, 605, paint);
        paint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText("Details", 1100, 605, paint);
        paint.setTextAlign(Paint.Align.LEFT);

        // 4. DYNAMIC TABLE ROWS
        int currentY = 630;
        int rowHeight = 80;
        int textPadding = 55;
        paint.setTextSize(30);

        // Row: Issue
        currentY = drawTableRow(canvas, paint, "Issue Found", issueFound, currentY, true, tableBg, Color.WHITE);

        // Row: Severity
        currentY = drawTableRow(canvas, paint, "Severity", severity, currentY, false, tableBg, Color.WHITE);

        // Row: Part Option
        currentY = drawTableRow(canvas, paint, "Part Option", partOption, currentY, true, tableBg, Color.WHITE);

        // Row: Notes (Dynamic Height)
        paint.setColor(darkColor);

        // The notes header band sits at 870–950 with the three rows above.
        canvas.drawRect(80, currentY, 1120, currentY + rowHeight, paint);
        paint.setColor(Color.WHITE);
        paint.setFakeBoldText(true);
        canvas.drawText("Mechanic Notes:", 100, currentY + textPadding, paint);

        int noteAreaWidth = 950;
        textPaint.setColor(lightGray);
        textPaint.setTextSize(28);
        // StaticLayout wraps the note to 950 px width with 1.3 line spacing. Its height depends on
        // the note's length, which is why the rows below use a computed y.
        StaticLayout staticLayout = new StaticLayout(mechanicNote, textPaint, noteAreaWidth, Layout.Alignment.ALIGN_NORMAL, 1.3f, 0.0f, false);

        canvas.save();
        // The note block starts 35 units below the "Mechanic Notes:" baseline, inside the band's x
        // padding of 100.
        canvas.translate(100, currentY + textPadding + 35);
        staticLayout.draw(canvas);
        canvas.restore();

        // For a note that lays out 100 units tall, currentY becomes 870 + 100 + 140 = 1110.
        currentY += (staticLayout.getHeight() + 140);

        // 5. TOTAL AMOUNT BOX
        paint.setColor(accentColor);
        // The box is 40 units below currentY and 120 units tall; with currentY 1110 it spans
        // 1150–1270, and the text baseline is at 1225.
        canvas.drawRect(550, currentY + 40, 1120, currentY + 160, paint);

        paint.setColor(Color.WHITE);
        paint.setTextSize(35);
        paint.setFakeBoldText(true);
        canvas.drawText("TOTAL AMOUNT:", 580, currentY + 115, paint);

        paint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(costStr + " EGP", 1090, currentY + 115, paint);
        paint.setTextAlign(Paint.Align.LEFT);

        // 6. FOOTER
        paint.setColor(lightGray);
        paint.setTextSize(25);
        paint.setFakeBoldText(false);
        paint.setTextAlign(Paint.Align.CENTER);
        // The footer is fixed at y 1600 and centred on x 600, half the page width, whatever the
        // height of the rows above.
        canvas.drawText("Thank you for choosing Pro Auto Service!", 600, 1600, paint);

        // The page must be finished before writeTo, which writes only finished pages.
        document.finishPage(page);

        // The millisecond suffix keeps repeated approvals from reusing a file name.
        String fileName = "Pro_Auto_Invoice_" + System.currentTimeMillis() + ".pdf";
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName);

        // try-with-resources closes the stream on both success and IOException; the document is
        // closed afterwards either way.
        try (FileOutputStream outputStream = new FileOutputStream(file)) {
            document.writeTo(outputStream);
            Toast.makeText(this, "Invoice PDF Generated & Saved to Downloads!", Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "Failed to create PDF: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }

        document.close();
        // The screen closes whether or not the file was written.
        finish();
    }

    // Function to draw standardized table rows
    private int drawTableRow(Canvas canvas, Paint paint, String label, String value, int startY, boolean hasBg, int bgColor, int textColor) {
        int rowHeight = 80;
        if (hasBg) {
            paint.setColor(bgColor);
            canvas.drawRect(80, startY, 1120, startY + rowHeight, paint);
        }
        paint.setColor(textColor);
        paint.setFakeBoldText(true);
        canvas.drawText(label, 100, startY + 55, paint);
        paint.setFakeBoldText(false);
        paint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(value, 1100, startY + 55, paint);
        paint.setTextAlign(Paint.Align.LEFT);
        return startY + rowHeight;
    }
}
