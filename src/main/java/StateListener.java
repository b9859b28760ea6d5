/**
 * Callbacks receiving a ServerConfig after a response or a failure.
 */
public abstract interface StateListener {
	public abstract void onResponse(ServerConfig serverConfig);

	public abstract void onFailure(ServerConfig serverConfig);
}
