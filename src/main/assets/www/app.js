// The page side of FlowBridge: the native code calls Flow.back(), Flow.toast() and
// Flow.importBackup(); the buttons call the bridge.
window.Flow = {
  back() {
    // Answers false when there is nothing to go back to, so the app closes.
    if (history.length > 1) { history.back(); return true; }
    return false;
  },
  toast(message) {
    document.getElementById('status').textContent = message;
  },
  importBackup(text) {
    const session = JSON.parse(text);
    FlowBridge.saveSession(JSON.stringify(session));
    Flow.toast('Respaldo importado.');
  }
};
document.getElementById('export').onclick = () => FlowBridge.exportBackup(FlowBridge.getSavedSession() || '{}');
document.getElementById('import').onclick = () => FlowBridge.importBackup();
document.getElementById('lock').onclick = () => FlowBridge.lockNow();
