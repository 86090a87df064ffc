/*
 * Tracks one capture request through a state machine keyed by request id: begin enters DELIVERY,
 * acknowledge moves it to RECOGNIZING, present to READY and timeout to FAILED. Each transition
 * returns false and changes nothing when the id differs or the stage is wrong. Begin and cancel
 * both bump the revision, so a reader can tell a reset from an unchanged state.
 */
package app.darle.mobile;

final class CaptureProgress {
    enum Stage { IDLE, DELIVERY, RECOGNIZING, READY, FAILED }

    private String requestId = "";
    private Stage stage = Stage.IDLE;
    private int revision;

    void begin(String id) {
        requestId = id;
        stage = Stage.DELIVERY;
        revision += 1;
    }

    int revision() {
        return revision;
    }

    String id() {
        return requestId;
    }

    Stage stage() {
        return stage;
    }

    boolean acknowledge(String id) {
        if (!requestId.equals(id) || stage != Stage.DELIVERY) return false;
        stage = Stage.RECOGNIZING;
        return true;
    }

    boolean present(String id) {
        // READY is accepted as well, so a repeated present for the same id still succeeds.
        if (!requestId.equals(id) || stage != Stage.RECOGNIZING && stage != Stage.READY) return false;
        stage = Stage.READY;
        return true;
    }

    boolean timeout(String id) {
        if (!requestId.equals(id) || stage != Stage.DELIVERY && stage != Stage.RECOGNIZING) return false;
        stage = Stage.FAILED;
        return true;
    }

    boolean current(String id) {
        return !requestId.isEmpty() && requestId.equals(id) && stage != Stage.IDLE;
    }

    void cancel() {
        requestId = "";
        stage = Stage.IDLE;
        revision += 1;
    }
}
