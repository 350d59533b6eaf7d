/**
 * Stops the current sounds, prepares them again and restarts playback.
 */
class UpdateTask implements Runnable
{
    private final GameScreen owner;

    UpdateTask(GameScreen owner)
    {
        this.owner = owner;
    }

    public void run()
    {
        owner.setLoading(false);

        if (!owner.getSoundPlayer().stopPlayer(owner.getSoundPlayer().getLastStarted())
                || owner.getSoundPlayer().getLastStarted() == owner.getActivePlayer())
        {
            owner.getSoundPlayer().deallocatePlayer(owner.getSoundPlayer().getLastStarted());
        }

        if (!owner.getSoundPlayer().stopPlayer(owner.getSoundPlayer().getVolume())
                || owner.getSoundPlayer().getVolume() == owner.getActivePlayer())
        {
            owner.getSoundPlayer().deallocatePlayer(owner.getSoundPlayer().getVolume());
        }

        owner.prepareSounds();

        owner.getSoundPlayer().startPlayer(owner.getSoundPlayer().getVolume());

        owner.setLoading(true);
    }
}
