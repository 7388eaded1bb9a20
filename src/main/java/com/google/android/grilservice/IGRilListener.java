/*
 * Declares the callbacks a radio service uses to push radio, traffic, congestion, coverage, call
 * and Wi-Fi events to a client, plus the receiving Stub that turns incoming binder transactions
 * into those calls. A client subclasses Stub, implements the callbacks and passes the object to
 * IGRilInterface.registerListener. When an event arrives, onTransact checks the interface token,
 * picks the callback by transaction code, reads the arguments in the sender's order, rejects
 * trailing data and invokes the callback on a binder thread.
 */
package com.google.android.grilservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gril.CallKpi;
import com.google.android.gril.CongestionStatus;
import com.google.android.gril.ImsCallInfo;
import com.google.android.gril.ImsCallModification;
import com.google.android.gril.LastCallFailCause;
import com.google.android.gril.MarginalCoverageInfo;
import com.google.android.gril.RadioIssue;
import com.google.android.gril.RadioLinkConditionInfo;
import com.google.android.gril.RtpQualityEvent;
import com.google.android.gril.TrafficStatsIndication;

/**
 * Callbacks are bound to transaction codes in onTransact, not by declaration order here;
 * onWifiSarScenarioChanged, declared first, is code 4.
 */
public interface IGRilListener extends IInterface {
    // Listener Callbacks
    void onWifiSarScenarioChanged(int rfScenario) throws RemoteException;
    void onRadioStateChanged(int state) throws RemoteException;
    void onPingIndication() throws RemoteException;
    void onRadioIssueDetected(RadioIssue radioIssue) throws RemoteException;
    void onTrafficStatsInd(TrafficStatsIndication indication) throws RemoteException;
    void onQueryValidationResultRequest(int attachedNetwork) throws RemoteException;
    void onDataFlowStateInd(int dataFlowState) throws RemoteException;

    /**
     * Notify the application framework of the uplink congestion status.
     * @param congestionStatus the reported congestion status
     */
    void onCongestionStatusChanged(CongestionStatus congestionStatus)
            throws RemoteException;

    /**
     * Notify the application framework of the latest statistics on Radio Marginal coverage status.
     *
     * @param changedInfo includes the reported marginal coverage status
     */
    void onMarginalCoverageInfoChanged(MarginalCoverageInfo changedInfo)
            throws RemoteException;

    /**
     * Notify the application framework of the latest radio link condition status.
     * @param changedInfo includes the reported radio link condition status
     */
    void onRadioLinkConditionChanged(RadioLinkConditionInfo changedInfo)
            throws RemoteException;

    /**
     * Notify the application framework of the latest statistics on last call KPI status.
     * @param callKpi includes the reported call KPI data
     */
    void onLastCallKpiStatus(CallKpi callKpi)
            throws RemoteException;

    /**
     * Notify the application framework of the latest statistics on TWT status.
     */
    void onTwtStatusChanged(boolean isTwtStarted)
            throws RemoteException;

    /**
     * Notify framework for the last call fail cause.
     */
    void onLastCallFailCause(LastCallFailCause lastCallFailCause)
            throws RemoteException;

    /**
     * Notify framework for the status of IMS call setup.
     */
    void onImsCallInfo(ImsCallInfo imsCallInfo) throws RemoteException;

    void onRtpQualityEvent(RtpQualityEvent rtpQualityEvent) throws RemoteException;

    /**
     * Notify framework for the status of IMS call modification.
     *
     * @param callModifyInfo Call modification information
     */
    void onImsCallModification(ImsCallModification callModifyInfo) throws RemoteException;

    /**
     * The receiving end of the events the service sends; a client extends it and supplies the
     * callbacks.
     */
    abstract class Stub extends Binder implements com.google.android.grilservice.IGRilListener {
        private static final String DESCRIPTOR = "com.google.android.grilservice.IGRilListener";

        public Stub()  {
            // Registering this object under the descriptor lets queryLocalInterface hand it
            // straight to same-process callers instead of a proxy.
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            // The Stub is itself the binder, so passing asBinder() to the service exposes this
            // very object.
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
                throws RemoteException {
            // Only application-defined codes carry an interface token; system codes such as
            // INTERFACE_TRANSACTION arrive without one, so checking them would fail.
            if (code >= android.os.IBinder.FIRST_CALL_TRANSACTION && code <= android.os.IBinder.LAST_CALL_TRANSACTION) {
                // enforceInterface reads the token and throws SecurityException when it names
                // another interface, so a mismatched caller never reaches the callbacks.
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Answers a descriptor query with this interface's name so another process can
                    // learn what the binder implements.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
            }
            // Codes must match the sender's numbering; renumbering a case silently routes that
            // event to the wrong callback or to the default handler.
            switch (code) {
                case 1:
                    int radioState = data.readInt();
                    // enforceNoDataAvail throws when bytes remain after the expected arguments, so
                    // a sender using a different layout fails here instead of being truncated
                    // silently.
                    data.enforceNoDataAvail();
                    onRadioStateChanged(radioState);
                    // Returning true tells the binder framework the transaction was handled; the
                    // callbacks return nothing, so the reply stays empty.
                    return true;
                case 2:
                    // The ping carries no arguments, so nothing is read before the callback.
                    onPingIndication();
                    return true;
                case 3:
                    // readTypedObject returns null when the sender wrote a zero marker, so this
                    // callback and the other object-taking callbacks can receive null.
                    RadioIssue radioIssue = data.readTypedObject(RadioIssue.CREATOR);
                    data.enforceNoDataAvail();
                    onRadioIssueDetected(radioIssue);
                    return true;
                case 4:
                    int sarScenario = data.readInt();
                    data.enforceNoDataAvail();
                    onWifiSarScenarioChanged(sarScenario);
                    return true;
                case 5:
                    TrafficStatsIndication trafficStatsIndication =
                            data.readTypedObject(TrafficStatsIndication.CREATOR);
                    data.enforceNoDataAvail();
                    onTrafficStatsInd(trafficStatsIndication);
                    return true;
                case 6:
                    int attachedNetwork = data.readInt();
                    data.enforceNoDataAvail();
                    onQueryValidationResultRequest(attachedNetwork);
                    return true;
                case 7:
                    int dataFlowState = data.readInt();
                    data.enforceNoDataAvail();
                    onDataFlowStateInd(dataFlowState);
                    return true;
                case 8:
                    CongestionStatus congestionStatus = data.readTypedObject(CongestionStatus.CREATOR);
                    data.enforceNoDataAvail();
                    onCongestionStatusChanged(congestionStatus);
                    return true;
                case 9:
                    MarginalCoverageInfo marginalCoverageInfo =
                            data.readTypedObject(MarginalCoverageInfo.CREATOR);
                    data.enforceNoDataAvail();
                    onMarginalCoverageInfoChanged(marginalCoverageInfo);
                    return true;
                case 10:
                    RadioLinkConditionInfo radioLinkConditionInfo =
                            data.readTypedObject(RadioLinkConditionInfo.CREATOR);
                    data.enforceNoDataAvail();
                    onRadioLinkConditionChanged(radioLinkConditionInfo);
                    return true;
                case 11:
                    CallKpi callKpi =
                            data.readTypedObject(CallKpi.CREATOR);
                    data.enforceNoDataAvail();
                    onLastCallKpiStatus(callKpi);
                    return true;
                case 12:
                    // readBoolean reads the int the sender wrote and treats any nonzero value as
                    // true.
                    boolean isTwtStarted = data.readBoolean();
                    data.enforceNoDataAvail();
                    onTwtStatusChanged(isTwtStarted);
                    return true;
                case 13:
                    LastCallFailCause lastCallFailCause =
                            data.readTypedObject(LastCallFailCause.CREATOR);
                    data.enforceNoDataAvail();
                    onLastCallFailCause(lastCallFailCause);
                    return true;
                case 14:
                    ImsCallInfo imsCallInfo = data.readTypedObject(ImsCallInfo.CREATOR);
                    data.enforceNoDataAvail();
                    onImsCallInfo(imsCallInfo);
                    return true;
                case 15:
                    RtpQualityEvent rtpQualityEvent = data.readTypedObject(RtpQualityEvent.CREATOR);
                    data.enforceNoDataAvail();
                    onRtpQualityEvent(rtpQualityEvent);
                    return true;
                case 16:
                    ImsCallModification imsCallModification =
                            data.readTypedObject(ImsCallModification.CREATOR);
                    data.enforceNoDataAvail();
                    onImsCallModification(imsCallModification);
                    return true;
            }
            // Unmatched codes, including other system transactions, go to Binder's default
            // handling, which returns false for codes it does not recognise.
            return super.onTransact(code, data, reply, flags);
        }
    }
}
