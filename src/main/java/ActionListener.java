/**
 * Implemented by an object to receive callbacks for network events.
 */
public interface ActionListener {
    /**
     * Triggered whenever an event occurs.
     * 
     * @param request
     *            The request the event belongs to.
     * @param result
     *            The ResultInfo returned with the event.
     */
    public void onEvent(final int request, final ResultInfo result);
}
