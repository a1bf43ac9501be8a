package galvira;

final class ShutdownTask implements Runnable {
	private GBAppLoader owner;
	ShutdownTask(final GBAppLoader owner) {
		this.owner=owner;
	}
	@Override
	public final void run() {
		owner.destroyApp();
		owner.dispose();			
	}	
}
