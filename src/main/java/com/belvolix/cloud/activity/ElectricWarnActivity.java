/*
 * Lets the user pick one whole number, either 3, 5, 15 or 30 or a custom value from 1 to 30, and
 * stores it through SPUtils in "config" under the key pir_electric_warn. onCreate reads the stored
 * value and checks the matching radio button, falling back to the custom field for other values.
 * The save menu turns the checked button back into a number, validates custom input and writes it.
 */
package com.belvolix.cloud.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.belvolix.cloud.R;
import com.belvolix.cloud.base.BaseActivity;
import com.belvolix.cloud.utils.SPUtils;
import com.belvolix.cloud.utils.StringUtil;

public class ElectricWarnActivity extends BaseActivity {
    private static final String TAG = "ElectricWarnActivity";
    private RadioButton radioButton3, radioButton5, radioButton15, radioButton30, radioButtonCustom;
    private EditText editTextCustom;
    private RadioGroup radioGroup;
    private SPUtils spUtils;
    private int mValue;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_electric_warn);
        Toolbar toolbar = findViewById(R.id.tool_bar_back_electric_warn);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.preview_time_length));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        radioGroup = findViewById(R.id.radio_group_electric_warn);
        radioButton3 = findViewById(R.id.radio_3);
        radioButton5 = findViewById(R.id.radio_5);
        radioButton15 = findViewById(R.id.radio_15);
        radioButton30 = findViewById(R.id.radio_30);
        radioButtonCustom = findViewById(R.id.radio_custom_electric);
        editTextCustom = findViewById(R.id.edit_custom_electric);

        // The custom field stays hidden until the custom button is checked; the listener toggles
        // it on every change, including the checks made below while restoring the stored value.
        editTextCustom.setVisibility(View.INVISIBLE);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.radio_custom_electric) {
                    editTextCustom.setVisibility(View.VISIBLE);
                } else {
                    editTextCustom.setVisibility(View.INVISIBLE);
                }
            }
        });

        spUtils = new SPUtils(getApplicationContext(),"config");
        // 0 is returned when nothing has been stored yet.
        mValue = spUtils.getInt("pir_electric_warn",0);
        switch (mValue){
            case 3:
                radioButton3.setChecked(true);
                break;
            case 5:
                radioButton5.setChecked(true);
                break;
            case 15:
                radioButton15.setChecked(true);
                break;
            case 30:
                radioButton30.setChecked(true);
                break;
            // An unset value (0) shows the 3 option, so saving without changes writes 3.
            case 0:
                radioButton3.setChecked(true);
                break;

            // Any other stored number is treated as a custom value; for example, 10 checks the
            // custom button and puts "10" in the field.
            default:
                radioButtonCustom.setChecked(true);
                editTextCustom.setVisibility(View.VISIBLE);
                editTextCustom.setText(String.valueOf(mValue));
                break;
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return true;
    }


    @SuppressLint("NonConstantResourceId")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.save) {
            // With no button checked, getCheckedRadioButtonId returns -1, and the default branch
            // keeps mValue as it was loaded or last saved.
            int id = radioGroup.getCheckedRadioButtonId();
            switch (id) {
                case R.id.radio_3:
                    mValue = 3;
                    break;
                case R.id.radio_5:
                    mValue = 5;
                    break;
                case R.id.radio_15:
                    mValue = 15;
                    break;
                case R.id.radio_30:
                    mValue = 30;
                    break;
                case R.id.radio_custom_electric:
                    String input = editTextCustom.getText().toString().trim();
                    // Empty or non-numeric input shows a toast and returns without saving.
                    if (TextUtils.isEmpty(input) || !StringUtil.isNumeric(input)) {
                        Toast.makeText(this,"请输入数字",Toast.LENGTH_SHORT).show();
                        return true;
                    }
                    mValue = Integer.parseInt(input) ;
                    // The accepted range is 1 to 30 inclusive: 30 is saved, while 0 or 45 is
                    // rejected with a toast and nothing is written.
                    if (mValue < 1 || mValue > 30){
                        Toast.makeText(this,"超出设置范围",Toast.LENGTH_SHORT).show();
                        return true;
                    }
                    break;
                default:
                    break;
            }

            // Saving keeps the screen open; only the toast confirms it.
            spUtils.putInt("pir_electric_warn",mValue);
            Toast.makeText(this,getString(R.string.setting_success),Toast.LENGTH_SHORT).show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
