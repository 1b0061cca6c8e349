/*
 * Manages the journal password and the lock screen. The helpers store a salted PBKDF2 hash of the
 * password in the settings preferences and check typed input against it. onCreateView covers the
 * activity's main content with the lock screen while a hash is stored, and unlocks it when the
 * typed password matches. It also lets the user set a new password or clear the lock, then returns
 * to the main screen.
 */
package com.cytedor;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.google.android.material.button.MaterialButton;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class JournalLockFragment extends Fragment {

    // The settings keep only a salted PBKDF2 hash of the password under "password", and its salt
    // under "salt". An empty password stays empty, which means no lock.
    static String hashPassword(String password, String salt) {
        try {
            // Runs 10,000 iterations of HMAC-SHA1 to produce a 256-bit key; the salt is stored as
            // Base64 text and is decoded back to raw bytes here.
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), Base64.decode(salt, Base64.NO_WRAP), 10000, 256);
            // NO_WRAP keeps line breaks out, so stored and freshly computed hashes compare as
            // plain strings.
            return Base64.encodeToString(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded(), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // A missing algorithm cannot be handled here, so it surfaces as an unchecked
            // exception.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Writes a fresh 16-byte random salt on each call, so saving the same password twice stores
     * different hashes. It returns the editor for chaining, and the caller must still apply it.
     */
    static SharedPreferences.Editor savePassword(SharedPreferences.Editor editor, String password) {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        String encodedSalt = Base64.encodeToString(salt, Base64.NO_WRAP);
        // An empty password is stored as empty instead of hashed, which means no lock; the salt is
        // written either way.
        return editor.putString("salt", encodedSalt).putString("password", password.isEmpty() ? "" : hashPassword(password, encodedSalt));
    }

    static boolean passwordMatches(SharedPreferences preferences, String password) {
        // Hashes the input with the stored salt and compares the Base64 strings; they are equal
        // only for the password that was saved with that salt.
        return preferences.getString("password", "").equals(hashPassword(password, preferences.getString("salt", "")));
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_journallock, container, false);
        
        // The lock screen, main content and unlock field belong to the activity layout; the
        // new-password fields and buttons belong to this fragment.
        RelativeLayout mainContent = requireActivity().findViewById(R.id.mainContent);
        RelativeLayout lockScreen = requireActivity().findViewById(R.id.lockScreen);
        EditText editPassword = requireActivity().findViewById(R.id.editPassword);
        EditText editNewPassword = rootView.findViewById(R.id.editNewPassword);
        EditText editNewPassword2 = rootView.findViewById(R.id.editNewPassword2);
        MaterialButton btnRemoveLock = rootView.findViewById(R.id.btnRemoveLock);
        
        MaterialButton btnSave = rootView.findViewById(R.id.btnSave);
        
        SharedPreferences preferences = rootView.getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
        
        String pw = preferences.getString("password", "");
        
        // A stored hash means a lock exists, so removal is offered and the main content stays
        // hidden until the password is entered.
        if (!pw.isEmpty()) {
            btnRemoveLock.setVisibility(View.VISIBLE);
            mainContent.setVisibility(View.GONE);
            lockScreen.setVisibility(View.VISIBLE);
        }
        
        editPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's done action checks the password.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (passwordMatches(preferences, editPassword.getText().toString())) {
                        // On a match the keyboard is hidden, the lock screen removed and the field
                        // cleared so the password does not remain in the view; returning true
                        // consumes the action.
                        MainActivity.hideSoftInput(requireActivity().getCurrentFocus());
                        lockScreen.setVisibility(View.GONE);
                        editPassword.setText("");
                        mainContent.setVisibility(View.VISIBLE);
                        return true;
                    }
                    // A wrong password clears the field and shows a toast; returning false leaves
                    // the action unconsumed.
                    editPassword.setText("");
                    MainActivity.showToast(rootView.getContext(), "Wrong password.");
                }
                return false;
            }
        });
        
        btnRemoveLock.setBackgroundTintList(ColorStateList.valueOf(preferences.getInt("actionbarcolor", ContextCompat.getColor(rootView.getContext(), R.color.actionbarcolor))));
        
        btnRemoveLock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the hash removes the lock; the old salt stays until the next
                // savePassword replaces it.
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("password", "");
                editor.apply();
                NavController navController = Navigation.findNavController(requireActivity(), R.id.nav_host_fragment);
                navController.popBackStack(R.id.nav_main, true);
                navController.navigate(R.id.nav_main);
            }
        });
        
        btnSave.setBackgroundTintList(ColorStateList.valueOf(preferences.getInt("actionbarcolor", ContextCompat.getColor(rootView.getContext(), R.color.actionbarcolor))));
        
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String newPassword1 = editNewPassword.getText().toString();
                String newPassword2 = editNewPassword2.getText().toString();
                // Both fields must match. Two empty fields also match and store an empty password,
                // which removes the lock. For example, abc and abd only show the toast and save
                // nothing.
                if (newPassword1.equals(newPassword2)) {
                    SharedPreferences.Editor editor = preferences.edit();
                    savePassword(editor, newPassword1);
                    editor.apply();
                    // Returns to a fresh main screen with this fragment removed from the back
                    // stack.
                    NavController navController = Navigation.findNavController(requireActivity(), R.id.nav_host_fragment);
                    navController.popBackStack(R.id.nav_main, true);
                    navController.navigate(R.id.nav_main);
                } else {
                    MainActivity.showToast(rootView.getContext(), "Passwords must match.");
                }
            }
        });
        
        return rootView;
    }
}
