/*
 * Edits the user's profile. onCreateView fills the form from ECUserData and decides whether the
 * employee switch and the group code appear; isValid checks the form and saves it back through
 * ECUserData. The binding lives from onCreateView to onDestroyView, so isValid may run only while
 * the view exists. The visibility of the employee container is the shared state that tells isValid
 * whether the group code belongs to this form.
 */
package com.dorrono.ecsdk.ui.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.dorrono.ecsdk.api.model.ECUserData;
import com.dorrono.ecsdk.ui.R;
import com.dorrono.ecsdk.ui.databinding.FragmentEcprofileBinding;
import com.dorrono.ecsdk.ui.utility.ECUIUtils;

/**
 * The user's own details. isValid checks the form and stores it, so the host can send it.
 * The group code is asked here only when the app hides organization selection; otherwise it is
 * a registration field of each organization.
 */
public class ECProfileFragment extends Fragment {

    /**
     * Null outside the view's lifetime.
     */
    private FragmentEcprofileBinding binding;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentEcprofileBinding.inflate(inflater, container, false);
        ECUserData user = new ECUserData(getContext());
        binding.profileFirstNameTv.setText(user.firstName);
        binding.profileLastNameTv.setText(user.lastName);
        binding.profileEmailTv.setText(user.email);
        binding.profilePhoneTv.setText(user.phone);
        binding.profileBadgeTv.setText(user.badge);
        binding.profileGroupCodeTv.setText(user.groupCode);

        // The group code belongs here only when the app hides organization selection.
        boolean askGroupCode = !getResources().getBoolean(R.bool.SHOW_ORG_SELECTION);
        // A non-empty group code from ECUserData turns the switch on.
        boolean employee = user.groupCode != null && !user.groupCode.isEmpty();
        binding.profileEmployeeContainer.setVisibility(askGroupCode ? View.VISIBLE : View.GONE);
        binding.profileEmployeeSwitch.setChecked(employee);
        binding.profileGroupCodeContainer.setVisibility(askGroupCode && employee ? View.VISIBLE : View.GONE);
        // The switch only toggles the code field; when askGroupCode is false, its whole container
        // is gone.
        binding.profileEmployeeSwitch.setOnCheckedChangeListener((button, checked) ->
                binding.profileGroupCodeContainer.setVisibility(checked ? View.VISIBLE : View.GONE));

        // Opens the server page of type privacy for the active organization.
        binding.profilePrivacyBtn.setOnClickListener(v -> ECUIUtils.openBrowser(getActivity(), "privacy"));
        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the view references once the view is destroyed.
        binding = null;
    }

    /**
     * False, with the field marked, when the e-mail is malformed or the group code is switched on
     * but empty. Otherwise the profile is stored and true is returned.
     */
    public boolean isValid() {
        String email = text(binding.profileEmailTv);
        if (!email.isEmpty() && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            binding.profileEmailTv.setError(getString(R.string.profile_invalid_email));
            binding.profileEmailTv.requestFocus();
            return false;
        }
        // A switch left on inside a hidden container does not count, so no group code is required
        // when organizations are chosen instead.
        boolean employee = binding.profileEmployeeContainer.getVisibility() == View.VISIBLE && binding.profileEmployeeSwitch.isChecked();
        String groupCode = text(binding.profileGroupCodeTv);
        // Fields are trimmed, so a code of only spaces counts as empty.
        if (employee && groupCode.isEmpty()) {
            binding.profileGroupCodeTv.setError(getString(R.string.profile_group_code_required));
            binding.profileGroupCodeTv.requestFocus();
            return false;
        }

        // Throws IllegalStateException when the fragment is not attached.
        Context context = requireContext();
        ECUserData user = new ECUserData(context);
        user.firstName = text(binding.profileFirstNameTv);
        user.lastName = text(binding.profileLastNameTv);
        user.email = email;
        user.phone = text(binding.profilePhoneTv);
        user.badge = text(binding.profileBadgeTv);
        // With the container hidden, groupCode is not assigned; with it shown, switching off
        // stores an empty code.
        if (binding.profileEmployeeContainer.getVisibility() == View.VISIBLE) {
            user.groupCode = employee ? groupCode : "";
        }
        user.save(context);
        return true;
    }

    private static String text(EditText field) {
        return field.getText().toString().trim();
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
