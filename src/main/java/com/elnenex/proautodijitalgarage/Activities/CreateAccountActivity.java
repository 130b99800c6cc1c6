package com.elnenex.proautodijitalgarage.Activities;

import android.os.Bundle;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.elnenex.proautodijitalgarage.R;

public class CreateAccountActivity extends AppCompatActivity {

    // onCreate الميثودة اللي بتشتغل أول ما تفتح الصفحة
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // الأمر ده بيمدد الصفحة عشان تغطي الشاشة كلها وتأخد مكان الساعة والبطارية (Edge-to-Edge)
        EdgeToEdge.enable(this);

        // الأمر ده بيقول للبرنامج: "هنا المفروض تحط شكل صفحة إنشاء الحساب"
        setContentView(R.layout.activity_create_account);

        // الجزء ده بيحدد المسافات عشان المحتوى ما يروحش تحت شريط الحالة أو شريط التنقل
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            // This replaces any padding set in the layout with the system bar sizes, so content
            // clears the bars after EdgeToEdge.
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            // The insets are returned unconsumed, so child views still receive them.
            return insets;
        });
    }
}
