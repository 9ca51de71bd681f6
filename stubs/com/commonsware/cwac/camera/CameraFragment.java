// Stand-in for CWAC-Camera (com.commonsware.cwac.camera.CameraFragment): a framework Fragment whose view is a CameraView driven by the fragment's CameraHost.
package com.commonsware.cwac.camera;

import android.app.Fragment;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class CameraFragment extends Fragment {

    protected CameraView cameraView;
    private CameraHost host;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        cameraView = new CameraView(getActivity());
        cameraView.setHost(getCameraHost());
        return cameraView;
    }

    @Override
    public void onResume() {
        super.onResume();
        cameraView.onResume();
    }

    @Override
    public void onPause() {
        cameraView.onPause();
        super.onPause();
    }

    public CameraHost getCameraHost() {
        return host;
    }

    public void setCameraHost(CameraHost host) {
        this.host = host;
        if (cameraView != null) {
            cameraView.setHost(host);
        }
    }

    public void takePicture(PictureTransaction xact) {
        cameraView.takePicture(xact);
    }

    public void autoFocus() {
        cameraView.autoFocus();
    }

    public ZoomTransaction zoomTo(int level) {
        return cameraView.zoomTo(level);
    }

    public void lockToLandscape(boolean lock) {
        getActivity().setRequestedOrientation(lock
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
}
