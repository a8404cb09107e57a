package ir.draralia.magic.ghab.components.categoryalert;

import ir.draralia.magic.ghab.components.category.CategoryReturn;

/**
 * The category picker of the alert form. It is CategoryReturn itself (CardCategory casts its
 * context to CategoryReturn), under its own manifest entry.
 */
public class CategoryReturnAlert extends CategoryReturn {
}
