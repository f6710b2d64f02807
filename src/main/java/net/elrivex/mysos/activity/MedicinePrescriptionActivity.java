/*
 * Hosts the medicine prescription screens in one container, starting with MedicinePreFragment. It
 * exposes the header title, back button and right text view so the hosted fragments can set them
 * up. Back presses go to whichever fragment is in the container, and that fragment's checkData
 * method decides what happens next.
 */
package net.elrivex.mysos.activity;

import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import net.elrivex.mysos.R;
import net.elrivex.mysos.fragment.MedicinePreAddFragment;
import net.elrivex.mysos.fragment.MedicinePreFragment;

public class MedicinePrescriptionActivity extends BaseFragmentActivity {
    public static final int REQUEST_CODE = 10;
    private TextView headerTitleTv;
    private ImageButton cancelButtonIb;
    private TextView nextButtonTv;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.simple_view);

        headerTitleTv = (TextView) findViewById(R.id.title);
        cancelButtonIb = (ImageButton) findViewById(R.id.img_back);
        nextButtonTv = (TextView) findViewById(R.id.rightTextView);
        // The fragment is added only on first creation; after recreation the fragment manager
        // restores it, and adding it again would stack a duplicate.
        if(savedInstanceState == null){
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            // Because this first transaction sits on the back stack, popping it empties the
            // container.
            transaction.addToBackStack(null);
            transaction.replace(R.id.container
                    , MedicinePreFragment.newInstance(null)
                    , MedicinePreFragment.TAG);
            transaction.commit();
        }
    }

    public TextView getHeaderTitleTv() {
        return headerTitleTv;
    }

    public ImageButton getCancelButtonIb() {
        return cancelButtonIb;
    }

    public TextView getNextButtonTv() {
        return nextButtonTv;
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment currentFragment = fm.findFragmentById(R.id.container);
        // While any fragment is in the container, the default back handling is skipped entirely,
        // and a fragment of any other type does nothing on back.
        if(currentFragment != null){
            if(currentFragment instanceof MedicinePreFragment){
                MedicinePreFragment fragment = (MedicinePreFragment)currentFragment;
                fragment.checkData();
            }else if(currentFragment instanceof MedicinePreAddFragment){
                MedicinePreAddFragment fragment = (MedicinePreAddFragment) currentFragment;
                fragment.checkData();
            }
        }else{
            super.onBackPressed();
            finish();
        }
    }
}
