/*
 * Signs users in or registers them with Firebase e-mail and password auth, where the e-mail is
 * built from the phone number. It can also repeat a stored login after a biometric check. onCreate
 * sets up Firebase, preferences, views, tabs, the biometric prompt and the click listeners, and
 * onStart skips the screen when a user is already signed in. Each biometric button sets
 * isFromLogin before prompting, and the shared success callback reads it to choose between logging
 * in with saved credentials and saving the signup credentials then triggering the create-account
 * click. A successful login, or a registration whose profile write also succeeds, opens
 * MainActivity and finishes this screen.
 */
package com.elnenex.proautodijitalgarage.Activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.elnenex.proautodijitalgarage.MainActivity;
import com.elnenex.proautodijitalgarage.R;

import eightbitlab.com.blurview.BlurView;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

public class SignInActivity extends AppCompatActivity {

    private FrameLayout registerContainer, signInContainer;
    private TabLayout tabLayout;
    private EditText phoneLogin, passwordLogin;
    private AppCompatButton signInButton;
    private LinearLayout bioBtnLogin;
    private EditText phoneSignup, passwordSignup, nameSignup, emailSignup, carModelSignup, plateSignup;
    private LinearLayout bioBtnSignup;
    private AppCompatButton createAccountBtn;



    private BiometricPrompt biometricPrompt;
    private BiometricPrompt.PromptInfo promptInfo;
    private SharedPreferences prefs;
    /**
     * Set just before each authenticate call and read in onAuthenticationSucceeded to route the
     * result.
     */
    private boolean isFromLogin = true;

    private FirebaseAuth mAuth;
    // Suffix turning a phone number into the Firebase account e-mail
    private final String FIREBASE_DOMAIN = "@accounts.example";

    private DatabaseReference mDatabase;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);

        // 🔗 إعداد Firebase والهارد ديسك
        mAuth = FirebaseAuth.getInstance();
        mDatabase = FirebaseDatabase.getInstance().getReference();
        // Private preferences that hold saved_phone and saved_pass. They are written after a
        // biometric signup and read by biometric login.
        prefs = getSharedPreferences("EliteAutoCareCredentials", MODE_PRIVATE);



        initViews();
        setupLoginBlurAndTabs();
        // The listener is attached after the tabs are added, so the automatic selection of the
        // first tab doesn't pass through it. The first container visibility comes from the layout.
        setupTabSelectionLogic();
        setupBiometrics();
        setupClickListeners();
    }

    private void initViews() {
        signInContainer = findViewById(R.id.signInContainer);
        registerContainer = findViewById(R.id.registerContainer);
        tabLayout = findViewById(R.id.tabLayout);

        phoneLogin = findViewById(R.id.phoneLogin);
        passwordLogin = findViewById(R.id.passwordLogin);
        signInButton = findViewById(R.id.signInButton);
        bioBtnLogin = findViewById(R.id.bioBtnLogin);

        // 📝 ربط خانات إنشاء الحساب بالـ XML الواقعي
        phoneSignup = findViewById(R.id.phoneSignup);
        passwordSignup = findViewById(R.id.passwordSignup);
        nameSignup = findViewById(R.id.nameSignup);
        emailSignup = findViewById(R.id.emailSignup);
        carModelSignup = findViewById(R.id.carModelSignup);
        plateSignup = findViewById(R.id.plateSignup);

        bioBtnSignup = findViewById(R.id.bioBtnSignup);
        createAccountBtn = findViewById(R.id.createAccountBtn);
    }

    private void setupClickListeners() {
        // 🚀 1. مسار الدخول العادي للعملاء المسجلين
        signInButton.setOnClickListener(v -> {
            // Both inputs are trimmed, and login runs only when neither is empty.
            String phone = phoneLogin.getText().toString().trim();
            String pass = passwordLogin.getText().toString().trim();

            if (!phone.isEmpty() && !pass.isEmpty()) {
                performFirebaseLogin(phone, pass);
            } else {
                Toast.makeText(this, "Please fill all fields.", Toast.LENGTH_SHORT).show();
            }
        });

        // 🚀 2. زر إنشاء حساب جديد عادي
        createAccountBtn.setOnClickListener(v -> {
            String name = nameSignup.getText().toString().trim();
            String phone = phoneSignup.getText().toString().trim();
            String email = emailSignup.getText().toString().trim();
            String model = carModelSignup.getText().toString().trim();
            String plate = plateSignup.getText().toString().trim();
            String pass = passwordSignup.getText().toString().trim();

            // Only name, phone and password are required; an empty email, model or plate is saved
            // as an empty string.
            if (!phone.isEmpty() && !pass.isEmpty() && !name.isEmpty()) {
                performFirebaseRegistration(name, phone, email, model, plate, pass);
            } else {
                Toast.makeText(this, "Name, Phone and Password are required.", Toast.LENGTH_SHORT).show();
            }
        });

        // 🚀 3. زر تفعيل البصمة وربطها بإنشاء حساب سلس وسهل!
        bioBtnSignup.setOnClickListener(v -> {
            String phone = phoneSignup.getText().toString().trim();
            String pass = passwordSignup.getText().toString().trim();

            // Only phone and password are checked here. The name is checked later, when the
            // success callback clicks createAccountBtn.
            if (!phone.isEmpty() && !pass.isEmpty()) {
                isFromLogin = false;
                biometricPrompt.authenticate(promptInfo); // 👈 تحقق بصمة -> إنشاء حساب
            } else {
                Toast.makeText(this, "Enter Phone and Password to enable Biometrics.", Toast.LENGTH_SHORT).show();
            }
        });

        // 🚀 4. زر الدخول بالبصمة
        bioBtnLogin.setOnClickListener(v -> {
            // saved_phone is written only by the biometric signup path, so an account made with
            // the plain create button can't use biometric login.
            String savedPhone = prefs.getString("saved_phone", null);
            if (savedPhone == null) {
                Toast.makeText(this, "No Biometric record found. Please Sign In manually first.", Toast.LENGTH_LONG).show();
                return;
            }
            isFromLogin = true;
            biometricPrompt.authenticate(promptInfo); // 👈 تحقق بصمة -> دخول الحساب
        });
    }

    private void performFirebaseLogin(String phone, String pass) {
        // Uses the same phone-to-e-mail mapping as registration, so the same phone number reaches
        // the same account.
        String firebaseEmail = phone.replace("+", "") + FIREBASE_DOMAIN;

        mAuth.signInWithEmailAndPassword(firebaseEmail, pass)
                .addOnCompleteListener(this, task -> {
                    if (tabLayout != null) {
                        if (task.isSuccessful()) {
                            Toast.makeText(this, "Authentication successful.", Toast.LENGTH_SHORT).show();
                            navigateToMain();
                        } else {
                            Toast.makeText(this, "Login failed: " + task.getException().getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    private void performFirebaseRegistration(String name, String phone, String email, String model, String plate, String pass) {
        String firebaseEmail = phone.replace("+", "") + FIREBASE_DOMAIN;

        mAuth.createUserWithEmailAndPassword(firebaseEmail, pass)
                .addOnCompleteListener(this, task -> {
                    if (task.isSuccessful()) {
                        // After a successful create, the current user is the new account, whose
                        // uid keys the profile node.
                        FirebaseUser firebaseUser = mAuth.getCurrentUser();
                        if (firebaseUser != null) {
                            // 🚀 حفظ كل بيانات المدخلات في قاعدة بيانات Firebase
                            saveUserToDatabase(firebaseUser.getUid(), name, phone, email, model, plate);
                        }
                    } else {
                        Toast.makeText(this, "Registration failed: " + task.getException().getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
    }

    private void saveUserToDatabase(String uid, String name, String phone, String email, String model, String plate) {
        Map<String, Object> userMap = new HashMap<>();
        userMap.put("fullName", name);
        userMap.put("phoneNumber", phone);
        userMap.put("realEmail", email);
        userMap.put("carModel", model);
        userMap.put("plateNumber", plate);
        // OffersActivity later replaces this value with its own tier strings, such as BRONZE
        // MEMBER.
        userMap.put("loyalty", "Bronze");

        // setValue replaces the whole Users/uid node with this map. The screen moves on only after
        // the write succeeds.
        mDatabase.child("Users").child(uid).setValue(userMap)
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        Toast.makeText(this, "Account created & profile saved!", Toast.LENGTH_SHORT).show();
                        navigateToMain();
                    } else {
                        Toast.makeText(this, "Database error: " + task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * finish removes this screen, so Back from MainActivity does not return to sign-in.
     */
    private void navigateToMain() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    private void setupBiometrics() {
        // The main executor runs the prompt callbacks on the UI thread, where they can show toasts
        // and read fields.
        Executor executor = ContextCompat.getMainExecutor(this);
        biometricPrompt = new BiometricPrompt(this, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                Toast.makeText(getApplicationContext(), "Biometric Error: " + errString, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                if (isFromLogin) {
                    // بصمة ناجحة للدخول السريع لحساب موجود
                    String p = prefs.getString("saved_phone", "");
                    String pwd = prefs.getString("saved_pass", "");
                    performFirebaseLogin(p, pwd);
                } else {
                    // 🔗 دمج سلس: البصمة الناجحة تسحب الإدخالات وتبدأ عملية إنشاء الحساب فوراً!
                    String pInput = phoneSignup.getText().toString().trim();
                    String passInput = passwordSignup.getText().toString().trim();

                    // The credentials are stored before the account exists, and they stay stored
                    // whatever the registration outcome.
                    prefs.edit().putString("saved_phone", pInput).putString("saved_pass", passInput).apply();
                    Toast.makeText(getApplicationContext(), "Biometrics linked. Creating account...", Toast.LENGTH_SHORT).show();

                    // performClick runs the create-account listener, which re-reads every signup
                    // field and applies its own required-field check.
                    createAccountBtn.performClick(); // محاكاة ضغطة إنشاء الحساب لتسجيل المعلومات الأخرى وتخزينها
                }
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                // This fires for each rejected attempt while the prompt stays open; cancel and
                // lockout arrive through onAuthenticationError instead.
                Toast.makeText(getApplicationContext(), "Verification failed!", Toast.LENGTH_SHORT).show();
            }
        });

        // The negative button text is required because the builder does not allow
        // device-credential fallback.
        promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("Pro Auto Service")
                .setSubtitle("Authenticate to continue")
                .setNegativeButtonText("Cancel")
                .build();
    }

    private void setupLoginBlurAndTabs() {
        BlurView loginBlur = findViewById(R.id.loginBlur);
        final float radius = 4f;
        final ViewGroup rootView = (ViewGroup) getWindow().getDecorView();
        final Drawable windowBackground = getWindow().getDecorView().getBackground();

        loginBlur.setupWith(rootView)
                .setFrameClearDrawable(windowBackground)
                .setBlurRadius(radius);

        // Tabs are added only when the layout defines none, so tabs declared in the layout are
        // kept as they are.
        if (tabLayout.getTabCount() == 0) {
            tabLayout.addTab(tabLayout.newTab().setText("Sign In\nتسجيل الدخول"));
            tabLayout.addTab(tabLayout.newTab().setText("Create Account\nإنشاء حساب"));
        }
    }

    private void setupTabSelectionLogic() {
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tab 0 shows the sign-in form, and any other tab shows the registration form.
                if (tab.getPosition() == 0) {
                    signInContainer.setVisibility(View.VISIBLE);
                    registerContainer.setVisibility(View.GONE);
                } else {
                    signInContainer.setVisibility(View.GONE);
                    registerContainer.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs after onCreate and again each time the screen returns to the foreground. A
        // signed-in user goes straight to MainActivity, and this screen is finished.
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        if (currentUser != null) {
            Intent intent = new Intent(SignInActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    }
}
