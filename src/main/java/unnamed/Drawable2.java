package unnamed;

/**
 * Something the game can draw. Sprite implements it; nothing calls a member of it here.
 */
interface Drawable2 {
}
