/*
 * Drives the three screens that save an invoice PDF into the Downloads folder, then reads each
 * file back as text. `onlyPdf` requires exactly one matching file per prefix, so a test that opens
 * two invoices must delete the first one in between. The checks match PDF text operators: each
 * shown line is a string in parentheses followed by `Tj`, and `T*` moves to the next line. Each
 * test seeds the signed-in user's full name in setUp, so the "Billed To" block has a known value.
 */
package com.elnenex.proautodijitalgarage;

import static com.elnenex.proautodijitalgarage.MainActivityTest.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import androidx.recyclerview.widget.RecyclerView;

import com.elnenex.proautodijitalgarage.Activities.AdditionalServiceActivity;
import com.elnenex.proautodijitalgarage.Activities.HistoryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The three invoice jobs, read back from the PDF each one saves in Downloads. */
@RunWith(RobolectricTestRunner.class)
public class PdfInvoicesTest {

    private String uid;

    @Before
    public void setUp() {
        Host.start();
        uid = Host.signIn("201000000008");
        Host.db("Users/" + uid + "/fullName").setValue("Sara Ali");
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    /**
     * Filters by prefix and the `.pdf` suffix. "Pro_Auto_Invoice_" does not start with "Invoice_",
     * so the two prefixes used here never match each other's files.
     */
    private static File onlyPdf(String prefix) {
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                .listFiles((dir, name) -> name.startsWith(prefix) && name.endsWith(".pdf"));
        // Exactly one file must match. A leftover file from an earlier click in the same test
        // would make this fail.
        assertEquals(1, files.length);
        return files[0];
    }

    /** The PDF's text lines, as the stand-in writes them: "(line) Tj". */
    private static String text(File pdf) throws IOException {
        // ISO-8859-1 maps every byte to one char, so the raw PDF bytes can be searched as a string
        // without decoding errors.
        String content = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
        // Checks the PDF header and end-of-file marker, which shows the file was written out
        // completely.
        assertTrue(content.startsWith("%PDF-") && content.trim().endsWith("%%EOF"));
        return content;
    }

    @Test
    public void dashboardInvoiceIsSavedAndOpened() throws IOException {
        // Seeds one job with a service order at timestamp 1000 and an approved extra at 2000. The
        // test expects the later extra in row 0 and the order in row 1.
        Host.db("Users/" + uid + "/jobs/history/job1").setValue(map(
                "serviceOrders", map("o1", map("status", "Approved", "serviceName", "Oil Change", "timestamp", 1000L)),
                "additionalServices", map("a1", map("status", "Approved", "issueFound", "Brake pads", "additionalCost", 450, "timestamp", 2000L,
                        "mechanicNote", "Seeping at the gasket"))));
        MainActivity activity = MainActivityTest.launch();
        RecyclerView list = activity.findViewById(R.id.rvRecentActivity);

        list.getChildAt(0).findViewById(R.id.btnInvoice).performClick();
        File pdf = onlyPdf("Invoice_");
        String invoice = text(pdf);
        assertTrue(invoice.contains("(Brake pads) Tj"));
        // `T*` then a newline means the customer's name must sit on the line directly after the
        // "Billed To:" label.
        assertTrue(invoice.contains("(Billed To:) Tj T*\n(Sara Ali) Tj"));
        assertTrue(invoice.contains("(450 EGP) Tj"));
        assertTrue(invoice.contains("(Seeping at the gasket) Tj"));
        // After saving, the screen must start a view intent for the same file with the PDF MIME
        // type.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(pdf), view.getData());
        assertEquals("application/pdf", view.getType());

        // Deleting the first invoice keeps `onlyPdf` at one match for the second click.
        pdf.delete();
        list.getChildAt(1).findViewById(R.id.btnInvoice).performClick();
        invoice = text(onlyPdf("Invoice_"));
        assertTrue(invoice.contains("(Oil Change) Tj"));
        // PDF strings escape parentheses with backslashes, so "N/A (Package)" is stored as `N/A
        // \(Package\)`. The Java literal doubles each backslash.
        assertTrue(invoice.contains("(N/A \\(Package\\)) Tj"));
    }

    @Test
    public void approvingAnExtraServiceSavesItsInvoiceAndCloses() throws IOException {
        // The checked values (issue, severity, part option, note, 450 EGP) are the ones seeded by
        // `pending()`.
        Host.db("Users/" + uid + "/jobs/activeJob/additionalServices/r1").setValue(AdditionalServiceActivityTest.pending());
        AdditionalServiceActivity activity = AdditionalServiceActivityTest.launch();
        activity.findViewById(R.id.btnApprove).performClick();
        Host.idle();

        assertEquals("Approved", Host.read("Users/" + uid + "/jobs/activeJob/additionalServices/r1/status"));
        String invoice = text(onlyPdf("Pro_Auto_Invoice_"));
        // Each `label T* value` pair asserts that the value is printed on the line after its
        // label.
        assertTrue(invoice.contains("(Issue Found) Tj T*\n(Worn brake pads) Tj"));
        assertTrue(invoice.contains("(Severity) Tj T*\n(High) Tj"));
        assertTrue(invoice.contains("(Part Option) Tj T*\n(Original) Tj"));
        assertTrue(invoice.contains("(Front pads at 2 mm.) Tj"));
        assertTrue(invoice.contains("(TOTAL AMOUNT:) Tj T*\n(450 EGP) Tj"));
        // Approval both saves the invoice and closes the screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void historyInvoiceListsOnlyApprovedExtrasInTheGrandTotal() throws IOException {
        Host.db("Users/" + uid + "/jobs/history/jobB").setValue(HistoryActivityTest.jobWithExtras());
        // Adds a mechanic note to extra x1 after seeding, so the Notes block has a known text.
        Host.db("Users/" + uid + "/jobs/history/jobB/additionalServices/x1/mechanicNote").setValue("Seeping at the gasket");
        HistoryActivity activity = HistoryActivityTest.launch();
        HistoryActivityTest.card(activity, 0).findViewById(R.id.btnViewInvoice).performClick();

        String invoice = text(onlyPdf("Pro_Auto_Invoice_"));
        assertTrue(invoice.contains("(Full Inspection) Tj T*\n(1000) Tj"));
        assertTrue(invoice.contains("(+ Brake pads) Tj T*\n(450) Tj"));
        assertTrue(invoice.contains("(Notes:) Tj T*\n(Seeping at the gasket) Tj"));
        // The "Wipers" extra must not appear anywhere. The grand total 1000 + 450 = 1450 confirms
        // that only the approved brake-pad extra is added to the base service.
        assertFalse(invoice.contains("Wipers"));
        assertTrue(invoice.contains("(GRAND TOTAL:) Tj T*\n(1450 EGP) Tj"));
    }
}
