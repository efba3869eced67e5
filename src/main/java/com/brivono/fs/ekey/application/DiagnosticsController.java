/*
 * Runs diagnostics and shows their progress and result. startEmailDiagnostics or
 * startFullDiagnostics sets emailMode and calls init, whose onActivate resets the stored result
 * and posts a start event; accept then sets up the output view and starts the matching
 * DiagnosticTask run. While the task runs, status and signal events replace the output body text,
 * and event 1024 delivers the final DiagnosticState. Views and the task are fetched in onResume,
 * which must run before any of these events.
 */
package com.brivono.fs.ekey.application;

import app.diag.codec.EventRecord;
import app.diag.model.Event;
import app.diag.report.DiagnosticState;
import app.diag.report.DiagnosticTask;
import app.sync.soap.SyncSummary;
import com.brivono.fs.ekey.ui.OutputView;
import com.brivono.fs.ekey.ui.StringResources;

/**
 * ActivityController responsible for diagnostics interaction
 */
public class DiagnosticsController extends ViewController {

    // Views
    private com.brivono.fs.ekey.ui.ViewController diagnosticsView;
    private OutputView outputView;
    /**
     * Starts as an empty state so onActivate can reset it before any result arrives; event 1024
     * replaces it.
     */
    private DiagnosticState diagnosticsResult = new DiagnosticState();

    // models
    private DiagnosticTask diagnosticsModel;

    /**
     * Read by onActivate to choose the start event and by the 1024 handler to decide whether to
     * deactivate.
     */
    private boolean emailMode = false;

    /**
     * Construct activity.
     *
     * @param components
     * ActivityController framework
     */
    public DiagnosticsController(AppComponents components) {
        super(components);

    }

    @Override
    public boolean accept(Event event) {
        switch (event.code) {
            case 71936: {
                deactivate();
                return true;
            }
            // Codes 512 to 517 are consumed without action so they never reach the base accept.
            case 512:
            case 513:
            case 514:
            case 515:
            case 516:
            case 517:
                return true;
            // A sync summary is forwarded to the task first, then every registered view is
            // refreshed and a follow-up event is posted.
            case 518: {
                diagnosticsModel.onSyncComplete((SyncSummary) event.value);
                refreshAllViews();
                messageQueue.postEvent(new Event(
                        268435472));
                return true;
            }
            case 768: {
                // The cast assumes event 768 always carries an EventRecord.
                diagnosticsModel.onHeartbeatComplete((EventRecord) event.value);
                return true;
            }
            case 1024: {
                // The received state replaces the stored one. The diagnostics view is only
                // re-initialised for modes 0 and 1, but the output view is always hidden.
                diagnosticsResult = ((DiagnosticState) event.value);
                int mode = diagnosticsResult.mode;
                if (mode == 0 ||
                        mode == 1) {
                    diagnosticsView.initView(new Object[] { diagnosticsResult });
                }
                outputView.hideView();
                if (emailMode) {
                	// In email mode a finished run ends the controller, since no diagnostics view was
                	// shown.
                	deactivate();                	
                }
                return true;
            }
            case 1025: {
                // The integer value is mapped to a display label that replaces the body text
                // rather than adding to it.
                int statusCode = event.asInt();
                String output = StringResources.getStatusLabel(statusCode);
                outputView.setBodyText(output);
                return true;
            }
            case 1026: {
                int statusCode = event.asInt();
                String output = StringResources.getSignalLabel(statusCode);
                outputView.setBodyText(output);
                return true;
            }
            // Each start event sets the header, clears the body and shows the output view before
            // starting the task, so progress text lands in a visible, empty view.
            case 71937: {
                outputView.setHeaderText("Simple Diagnostics");
                outputView.setBodyText("");
                outputView.showView();
                diagnosticsModel.startIdle();
                return true;
            }
            case 71938: {
                outputView.setHeaderText("Full Diagnostics");
                outputView.setBodyText("");
                outputView.showView();
                diagnosticsModel.startTest();
                return true;
            }
            case 71939: {
                outputView.setHeaderText("Email Diagnostics");
                outputView.setBodyText("");
                outputView.showView();
                diagnosticsModel.startDiagnostics();
                return true;
            }
        }
        // Unmatched codes, including show and hide requests, fall through to the base accept.
        return super.accept(event);
    }

    //----------------------------------------------------
    // EventHandler Interface
    //----------------------------------------------------

    @Override
    protected void onActivate()  {
        // Email mode skips the diagnostics view and posts the email start event directly; otherwise the
        // view is shown and simple diagnostics start through event 71937.
        diagnosticsResult.reset();
        if (emailMode) {
            messageQueue.postEvent(new Event(
                    71939));
        }
        else {
            diagnosticsView.initView(null);
            diagnosticsView.showView();
            messageQueue.postEvent(new Event(
                    71937));
        }
    }

    @Override
    protected void onDeactivate() {

    }

    @Override
    public void onResume() {
        this.diagnosticsModel = this.components.getDiagnosticTask();
        this.diagnosticsView = components.getTroubleshootingView();
        this.outputView = components.getOutputView();
        views.addElement(this.diagnosticsView);
        views.addElement(this.outputView);
    }

    @Override
    public void onPause() {
    }

    /**
     * The flag is set before init because onActivate reads it.
     */
    public void startEmailDiagnostics() {
        emailMode = true;
        init();
    }

    public void startFullDiagnostics() {
        emailMode = false;
        init();
    }

}
