package com.game.zmone.farmania;

public final class R {
}
