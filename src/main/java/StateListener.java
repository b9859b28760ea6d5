public abstract interface StateListener {
	public abstract void onEnter(ServerConfig serverConfig);

	public abstract void onLeave(ServerConfig serverConfig);
}
