package com.belrador.manage.sound;

/**
 * Un archivo de sonido de la carpeta de audio. icon es "play" o "pause".
 */
public class sound {

    //nombre del archivo, con extension
    private String name;
    private String icon;
    //true mientras se escucha
    private boolean play;

    public sound(String name, String icon) {
        this.name = name;
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public boolean isPlay() {
        return play;
    }

    public void setPlay(boolean play) {
        this.play = play;
    }
}
