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
        // Marks sounds as unavailable while the players are reset; this is set true again only
        // after the music restarts.
        owner.setSoundsReady(false);

        // A player that could not be stopped, or that is the owner's active player, is also
        // deallocated. deallocatePlayer only acts on a prefetched player.
        if (!owner.getSoundPlayer().stopPlayer(owner.getSoundPlayer().getLastStarted())
                || owner.getSoundPlayer().getLastStarted() == owner.getActivePlayer())
        {
            owner.getSoundPlayer().deallocatePlayer(owner.getSoundPlayer().getLastStarted());
        }

        if (!owner.getSoundPlayer().stopPlayer(owner.getSoundPlayer().getMusicPlayer())
                || owner.getSoundPlayer().getMusicPlayer() == owner.getActivePlayer())
        {
            owner.getSoundPlayer().deallocatePlayer(owner.getSoundPlayer().getMusicPlayer());
        }

        owner.prepareSounds();

        // The music is restarted only after prepareSounds has run.
        owner.getSoundPlayer().startPlayer(owner.getSoundPlayer().getMusicPlayer());

        owner.setSoundsReady(true);
    }
}
