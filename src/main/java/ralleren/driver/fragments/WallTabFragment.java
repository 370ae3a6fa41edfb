/*
 * Hosts two child screens, a wall list and a wall manifest, in one container and switches between
 * them with a two-button segmented control. onViewCreated creates both children, getWall commits
 * the selected one, and the checked-change listener swaps them with replace transactions while
 * keeping isWallSelected and isWallManifestSelected in step. When the tab becomes visible,
 * setUserVisibleHint asks the selected child to reload and setTitle puts that child's name in the
 * MainActivity title. onDestroyView drops the wall child and resets the selection to the wall, so
 * the next view starts over through getWall.
 */
package ralleren.driver.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import info.hoang8f.android.segmented.SegmentedGroup;

import ralleren.driver.MainActivity;
import ralleren.driver.R;

public class WallTabFragment extends Fragment implements View.OnClickListener {

    public static final String TAG="WALLTABFRAGMENT";
    /**
     * Holds the instance most recently made by newInstance; each call replaces it with a new
     * fragment.
     */
    private static WallTabFragment fragment;
    WallFragment wallFragment;
    WallManifestFragment wallManifestFragment;
    SegmentedGroup segmentedGroup;
    /**
     * Selection flags that the listener always sets as a pair; isWallSelected alone decides which
     * child getWall, setUserVisibleHint and setTitle use.
     */
    boolean isWallSelected=true,isWallManifestSelected=false;
    /**
     * Set only by setUserVisibleHint; setTitle does nothing while it is false.
     */
    boolean isFragmentVisible=false;

    public static WallTabFragment newInstance(Bundle bundle) {

        fragment=new WallTabFragment();
        if(bundle!=null)
            fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with no parent, so the root gets no layout params from a container; the
        // fragment framework adds the returned view to the tab's container itself.
        View rootView = inflater.inflate(R.layout.fragment_wall_segmented_control, null);

        return rootView;
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        try {

            super.setUserVisibleHint(isVisibleToUser);
            if (isVisibleToUser) {

                isFragmentVisible=true;

                // The manifest is refreshed when it is selected. Either child may be null before
                // the first onViewCreated.
                if(isWallSelected && wallFragment!=null)
                {

                    wallFragment.postFetchWallTripListRequest();

                }
                else
                {
                    if(!isWallSelected && wallManifestFragment!=null)
                        wallManifestFragment.ManifestWallSummaryList();
                }

                // Runs after the visibility flag above is set, since setTitle checks it before
                // choosing the child's title.
                setTitle();
            }else      isFragmentVisible=false;

        }
        catch (Exception e)
        {

            e.printStackTrace();
        }
    }

    private void setTitle() {

        try {
            // A selection made while the tab is hidden leaves the title alone; errors such as a
            // missing or different host activity are caught and only printed.
            if(isFragmentVisible)
            {
                if(isWallSelected)
                    ((MainActivity) getActivity()).setTitle(getString(R.string.fragment_wall));
                else
                    ((MainActivity) getActivity()).setTitle(getString(R.string.fragment_wall_manifest));
            }
        }catch (Exception e){e.printStackTrace();
        }
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        try{
            // The segmented control and the container fragment_wall_replace both come from the
            // layout inflated in onCreateView.
            segmentedGroup= (SegmentedGroup) view.findViewById(R.id.wallTabSegment);
            segmentedGroup.setTintColor(Color.parseColor("#669966"),getResources().getColor(R.color.lightyellow));

            // wallFragment is null on the first view and again after onDestroyView, so both
            // children are then created afresh and the selected one is committed at once;
            // otherwise the existing children are kept.
            if(wallFragment==null)
            {
                wallManifestFragment=WallManifestFragment.newInstance(null);

                wallFragment=WallFragment.newInstance(null);

                getWall();
            }



            segmentedGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {


                    switch(checkedId){

                        case R.id.buttonWall:

                            // Checking the button whose fragment is already shown and attached
                            // does nothing, which avoids a replace that would rebuild the same
                            // child's view.
                            if(isWallSelected && wallFragment.isAdded())
                                return;

                            // replace removes whatever child is in the container before adding
                            // wallFragment, so the two children never share it.
                            FragmentTransaction ft = getFragmentManager().beginTransaction();
                            ft.replace(R.id.fragment_wall_replace, wallFragment, WallFragment.TAG);
                            ft.commit();

                            isWallSelected=true;
                            isWallManifestSelected=false;
                            setTitle();
                            break;

                        case R.id.buttonManifest:

                            // Same guard as for the wall button, applied to the manifest child.
                            if(isWallManifestSelected && wallManifestFragment.isAdded())
                                return;

                            FragmentTransaction ft1 = getFragmentManager().beginTransaction();
                            ft1.replace(R.id.fragment_wall_replace,wallManifestFragment, WallManifestFragment.TAG);
                            ft1.commit();

                            isWallSelected=false;
                            isWallManifestSelected=true;
                            setTitle();
                            break;
                    }
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }



    }

    /**
     * Commits the child picked by isWallSelected and removes the other one; both child fields must
     * already be set, as onViewCreated does before calling it.
     */
    public void getWall(){

        try {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            if(isWallSelected) {
                ft.remove(wallManifestFragment);
                ft.replace(R.id.fragment_wall_replace, wallFragment, WallFragment.TAG);
            }
            else
            {
                ft.remove(wallFragment);
                ft.replace(R.id.fragment_wall_replace,wallManifestFragment, WallManifestFragment.TAG);
            }
            // The fragment manager runs a committed transaction on a later pass, not during this
            // call.
            ft.commit();
        }catch (Exception e){
            e.printStackTrace();
        }


    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Nulling wallFragment makes the next onViewCreated build both children again, and the
        // flags go back to the wall so that view starts on the wall list.
        wallFragment = null;
        isWallSelected = true;
        isWallManifestSelected = false;
        segmentedGroup = null;
    }
}
