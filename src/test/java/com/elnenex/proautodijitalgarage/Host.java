package com.elnenex.proautodijitalgarage;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The host's part that Android does and Robolectric doesn't, and what the tests share. */
public final class Host {

    private static Thread.UncaughtExceptionHandler defaultHandler;

    private Host() {
    }

    /** A new process: no Firebase app, an empty database, nobody signed in, no car selected. */
    public static void start() {
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        FirebaseApp.clearInstancesForTest();
        ReflectionHelpers.setStaticField(FirebaseDatabase.class, "instance", null);
        ReflectionHelpers.setStaticField(FirebaseAuth.class, "instance", null);
        MainActivity.SELECTED_VEHICLE_ID = "";
        // Android creates the providers that the manifest declares before any activity.
        Robolectric.buildContentProvider(FirebaseInitProvider.class).create();
    }

    /** MainActivity installs a handler that ends the process: the test JVM's own is put back. */
    public static void stop() {
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
    }

    public static DatabaseReference db(String path) {
        return FirebaseDatabase.getInstance().getReference(path);
    }

    /** Signs a new account in, as SignInActivity does, and returns its uid. */
    public static String signIn(String phone) {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(phone + "@accounts.example", "secret1");
        return FirebaseAuth.getInstance().getUid();
    }

    /** A later run of the app: the accounts stay on the server, nobody is signed in. */
    public static void signOut() {
        ReflectionHelpers.setField(FirebaseAuth.getInstance(), "currentUser", null);
    }

    /** What the database holds at the path, as the client reads it. */
    public static Object read(String path) {
        Object[] value = new Object[1];
        db(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot snapshot) { value[0] = snapshot.getValue(); }
            @Override public void onCancelled(DatabaseError error) { }
        });
        idle();
        return value[0];
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of every shown TextView under the view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
