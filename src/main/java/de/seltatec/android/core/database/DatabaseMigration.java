/*
 * Upgrades a stored Realm database schema one version at a time, from the version found on disk up
 * to the current one. Each if block handles one version step: it creates classes or adds fields
 * and, where existing rows need a value, fills them in with transform. It then increments
 * oldVersion so the next block's test sees the version just reached. The blocks therefore run in
 * ascending order, and a database at any older version passes through every later step in
 * sequence; newVersion is never read.
 */
package de.seltatec.android.core.database;

import de.seltatec.android.domain.news.NewsChannel;

import io.realm.DynamicRealm;
import io.realm.DynamicRealmObject;
import io.realm.FieldAttribute;
import io.realm.RealmList;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

import java.util.Date;

public class DatabaseMigration implements RealmMigration {
    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
        // All changes go through this one schema object, so a class created in an earlier block,
        // such as NewsSliderItem in version 1, can be fetched with get in a later one.
        RealmSchema schema = realm.getSchema();

        // Migrate to version 1
        if (oldVersion < 1) {
            // The class is created from nothing, so there are no existing rows to fill in; id is
            // both primary key and required, and title must be non-null.
            schema.create("NewsSliderItem")
                    .addField("sliderItemType", int.class)
                    .addField("id", String.class, FieldAttribute.PRIMARY_KEY, FieldAttribute.REQUIRED)
                    .addField("position", int.class)
                    .addField("category", String.class)
                    .addField("title", String.class, FieldAttribute.REQUIRED)
                    .addField("color", String.class)
                    .addField("imageUrl", String.class)
                    .addField("imageBackgroundUrl", String.class)
                    .addField("buttonTitle", String.class)
                    .addField("objectId", String.class);
            // Advancing oldVersion is what chains the steps: a database at version 0 runs this
            // block and then meets the version 2 check as version 1.
            oldVersion++;
        }
        // Migrate to version 2
        if (oldVersion < 2) {
            // Both dates are created once and captured by the two transform functions below, so
            // every existing NewsArticle and NewsSliderItem row receives the same validFrom and
            // validTo values.
            Date from = new Date(Long.parseLong("1"));
            Date to = new Date(Long.parseLong("7258118400000"));

            // The fields are added as required, and the transform then writes the two shared dates
            // into every existing row of the class; NewsSliderItem below gets the same treatment.
            schema.get("NewsArticle")
                    .addField("validFrom", Date.class, FieldAttribute.REQUIRED)
                    .addField("validTo", Date.class, FieldAttribute.REQUIRED)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject obj) {
                            obj.setDate("validFrom", from);
                            obj.setDate("validTo", to);
                        }
                    });
            schema.get("NewsSliderItem")
                    .addField("validFrom", Date.class, FieldAttribute.REQUIRED)
                    .addField("validTo", Date.class, FieldAttribute.REQUIRED)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject obj) {
                            obj.setDate("validFrom", from);
                            obj.setDate("validTo", to);
                        }
                    });
            oldVersion++;
        }
        // Migrate to version 3
        if (oldVersion < 3) {
            schema.get("NewsChannel")
                    .addField("sorting", Integer.class, FieldAttribute.REQUIRED)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject obj) {
                            // Existing channels get a sorting derived from their stored
                            // channelType: a channel whose type equals EVENTS gets ASCENDING, and
                            // every other type gets DESCENDING.
                            obj.setInt("sorting", obj.getInt("channelType") == NewsChannel.ChannelType.EVENTS.getValue() ? NewsChannel.Sorting.ASCENDING.getValue() : NewsChannel.Sorting.DESCENDING.getValue());
                        }
                    });
            oldVersion++;
        }
        // Migrate to version 4
        if (oldVersion < 4) {
            schema.get("BookCategory")
                    .addField("order", int.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject obj) {
                            // Every existing category starts with order 0, so after the upgrade
                            // the categories carry no relative order.
                            obj.setInt("order", 0);
                        }
                    });
            oldVersion++;
        }
        // Migrate to version 5
        if (oldVersion < 5) {
            RealmObjectSchema bookChapterSchema = schema.get("BookChapter");
            // parent and subchapters both point back at BookChapter itself, so chapters can form a
            // tree within one class.
            bookChapterSchema
                    .addRealmObjectField("parent", bookChapterSchema)
                    .addRealmListField("subchapters", bookChapterSchema);
            bookChapterSchema
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject obj) {
                            // Existing chapters become roots, with no parent and an empty
                            // subchapter list.
                            obj.setObject("parent", null);
                            obj.setList("subchapters", new RealmList<>());
                        }
                    });
            oldVersion++;
        }
        // Migrate to version 6
        if (oldVersion < 6) {
            // All stored volumes, sections and chapters are deleted before the primary keys are
            // added, so no existing rows with duplicate id values can block the new keys.
            // BookChapter also gets a required id field here before its key is set.
            realm.delete("BookVolume");
            realm.delete("BookSection");
            realm.delete("BookChapter");
            schema.get("BookVolume").addPrimaryKey("id");
            schema.get("BookSection").addPrimaryKey("id");
            schema.get("BookChapter").addField("id", String.class, FieldAttribute.REQUIRED).addPrimaryKey("id");
            oldVersion++;
        }
        // Migrate to version 7
        if (oldVersion < 7) {
            // create new Bookmark class
            RealmObjectSchema bookmarkSchema = schema.create("Bookmark")
                    .addField("bookmarkType", int.class)
                    .addField("title", String.class)
                    .addField("target", String.class, FieldAttribute.REQUIRED);

            // add new field to book class and set default empty list
            RealmObjectSchema bookSchema = schema.get("Book");
            // bookmarks links Book to the Bookmark class created just above in the same step, so
            // that class must exist before this field is added.
            bookSchema.addRealmListField("bookmarks", bookmarkSchema);
            bookSchema.transform(new RealmObjectSchema.Function() {
                @Override
                public void apply(DynamicRealmObject obj) {
                    // Each existing book gets an empty bookmark list.
                    obj.setList("bookmarks", new RealmList<>());
                }
            });
            oldVersion++;
        }
        // Migrate to version 8
        if (oldVersion < 8) {
            RealmObjectSchema newsChannel = schema.get("NewsChannel");
            newsChannel.addField("numberOfDashboardItems", int.class);
            newsChannel.transform(new RealmObjectSchema.Function() {
                @Override
                public void apply(DynamicRealmObject obj) {
                    // Existing channels start with 6 dashboard items.
                    obj.setInt("numberOfDashboardItems", 6);
                }
            });
            oldVersion++;
        }
        // Migrate to version 9
        if (oldVersion < 9) {
            RealmObjectSchema newsChannel = schema.get("NewsChannel");
            newsChannel.addField("requiresGlobalSubscription", boolean.class);
            newsChannel.transform(new RealmObjectSchema.Function() {
                @Override
                public void apply(DynamicRealmObject obj) {
                    // After the upgrade, no existing channel requires a global subscription.
                    obj.setBoolean("requiresGlobalSubscription", false);
                }
            });
            oldVersion++;
        }
        // Migrate to version 10
        if (oldVersion < 10) {
            RealmObjectSchema book = schema.get("Book");
            book.addField("allPermissions", String.class);
            book.transform(new RealmObjectSchema.Function() {
                @Override
                public void apply(DynamicRealmObject obj) {
                    // An empty string is written, so the new field is not left null on existing
                    // books.
                    obj.setString("allPermissions", "");
                }
            });
            oldVersion++;
        }
        // Migrate to version 11
        if (oldVersion < 11) {
            // create Product class
            RealmObjectSchema product = schema.create("Product")
                    .addField("title", String.class, FieldAttribute.REQUIRED)
                    .addField("articleNumber", String.class, FieldAttribute.REQUIRED)
                    .addField("barcode", String.class)
                    .addField("shortText", String.class)
                    .addField("image", String.class)
                    .addField("price", long.class);

            // create InternalBasketPosition class
            RealmObjectSchema basketPosition = schema.create("InternalBasketPosition")
                    .addField("amount", int.class)
                    .addRealmObjectField("product", product);

            // create InternalBasket class
            schema.create("InternalBasket")
                    .addRealmListField("positions", basketPosition)
                    .addField("title", String.class);

            // Only new classes are created here. Product comes first because
            // InternalBasketPosition links to it, and InternalBasket comes last because its
            // positions list links to InternalBasketPosition. New classes hold no rows, so nothing
            // needs filling in.
            oldVersion++;
        }
        // Migrate to version 12
        if (oldVersion < 12) {
            // add field to product
            try { schema.get("Product").addField("longText", String.class); } catch (Exception e) {}

            // delete title field from InternalBasket
            try { schema.get("InternalBasket").removeField("title"); } catch (Exception e) {}
            // Each of the two changes sits in its own try block with an empty catch, so an
            // exception from one stops neither the other nor the version step.
            oldVersion++;
        }
        // Migrate to version 13
        if (oldVersion < 13) {
            // add fields to product
            schema.get("Product")
                    .addField("leaflet", String.class)
                    .addField("datasheet", String.class)
                    .addField("animation", String.class);
            // The three new Product fields are nullable strings and are left unset on existing
            // products.
            oldVersion++;
        }
        if (oldVersion < 14) {
            // Adds two more nullable string fields to Product for databases older than version 14.
            schema.get("Product")
                    .addField("externalUrl1", String.class)
                    .addField("externalUrl2", String.class);
        }

    }
}
