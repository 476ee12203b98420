/*
 * Empty Fragment subclass used as the base of PageFragment.
 */
package app.page;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {
}
