package com.meltarix.portal.pcl.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.melletix.k9.R;
import com.squareup.picasso.Picasso;
import com.meltarix.portal.pcl.model.ProductCommunicationMessage;

/**
 * Shows an inline PCL for product notifications.
 */
public class PCLInlineFragment extends Fragment implements PCLActionInterface {
    public static final String TAG = "PCLInlineFragment";
    /**
     * ImageView to display the image.
     */
    @Bind(R.id.infoImageView)
    protected ImageView infoImageView;
    /**
     * TextView displaying title text.
     */
    @Bind(R.id.infoTitleText)
    protected TextView infoTitleText;
    /**
     * TextView displaying general text.
     */
    @Bind(R.id.infoText)
    protected TextView infoText;
    /**
     * Button for the layer action.
     */
    @Bind(R.id.buttonLayerAction)
    protected Button buttonLayerAction;
    /**
     * Delegate helping to execute the PCL action.
     */
    private PCLActionDelegate actionDelegate;
    /**
     * Reference to the incoming message.
     */
    private ProductCommunicationMessage pclMessage;

    /**
     * Creates a new instance to display the pcl message.
     *
     * @param pclMessage ProductCommunicationMessage containing the pcl meta information.
     * @return An instance of the fragment with the given pcl message as argument.
     */
    public static PCLInlineFragment newInstance(final ProductCommunicationMessage pclMessage) {
        PCLInlineFragment newInstance = new PCLInlineFragment();
        // set arguments
        Bundle args = new Bundle();
        // The message travels in the arguments bundle so it is kept when the fragment is
        // recreated; onActivityCreated reads it back under the same key.
        args.putParcelable("KEY_PCL_MESSAGE", pclMessage);
        newInstance.setArguments(args);

        return newInstance;
    }

    @Override
    public View onCreateView(final LayoutInflater inflate, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflate the content layout.
        View inflatedPCLView = inflate.inflate(R.layout.inline_pcl, container, false);
        // Binds the @Bind views and the @OnClick handlers. onActivityCreated fills these views, so
        // binding has to happen here first.
        ButterKnife.bind(this, inflatedPCLView);

        return inflatedPCLView;
    }


    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A fragment built without newInstance, or given a null message, fails here instead of
        // with a null pointer further down.
        if (getArguments() == null || getArguments().getParcelable("KEY_PCL_MESSAGE") == null) {
            throw new IllegalArgumentException("ProductCommunicationMessage is missing!");
        }

        pclMessage = getArguments().getParcelable("KEY_PCL_MESSAGE");
        // set the image
        Picasso.with(getContext())
                .load(pclMessage.getImageUrl())
                .fit()
                .into(infoImageView);
        // text
        infoTitleText.setText(pclMessage.getHeadline());
        infoText.setText(pclMessage.getText());
        // buttonLayerAction
        if (pclMessage.hasAction()) {
            buttonLayerAction.setText(pclMessage.getActionText());
        } else {
            // Messages without an action hide the button entirely rather than showing an empty
            // label.
            buttonLayerAction.setVisibility(View.GONE);
        }

        // The delegate only exists once this callback has run, and both click handlers use it.
        // setShown runs every time this callback does, including after recreation.
        actionDelegate = new PCLActionDelegate(getActivity(), this);
        actionDelegate.setShown(pclMessage);
    }

    @OnClick(R.id.buttonLayerAction)
    public void startLayerAction() {
        actionDelegate.executeAction(pclMessage);
    }

    @OnClick(R.id.buttonNotNow)
    public void closeLayer() {
        // The close is reported to the delegate before the fragment removes itself.
        actionDelegate.executeClose(pclMessage);
        closeFragment();
    }

    @Override
    public void actionExecuted() {
        // The delegate calls this back once the action has run, and the fragment then removes
        // itself.
        closeFragment();
    }

    /**
     * Removes the fragment.
     */
    protected void closeFragment() {
        getFragmentManager()
                .beginTransaction()
                .remove(PCLInlineFragment.this)
                .commit();
    }


}
