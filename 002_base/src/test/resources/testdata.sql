-- Test data, loaded by TestDatabase.reset() after every table but notification_template is emptied.
INSERT INTO product_family (id, name, priority, type) VALUES
 (1, 'ULC', 2, 'C'), (2, 'ULC Web Integration', 1, 'W'), (3, 'Empty Family', 3, 'E');

INSERT INTO license_template (id, name) VALUES (10, 'ULC Core'), (11, 'ULC Web Integration'), (1000, 'Subsidiary');
INSERT INTO module_template (id, type, license_template_id) VALUES
 (100, 'core', 10), (101, 'deployment', 10), (110, 'webintegration', 11), (1001, 'subsidiary', 1000);
INSERT INTO property_template (module_template_id, name, value, evaluation) VALUES
 (100, 'evaluation-period', '30', '1'), (100, 'app-limit', '1', '1'), (100, 'app-limit', '5', '0'),
 (100, 'developer-count', '1', '0'), (101, 'server-count', '2', '0'),
 (110, 'evaluation-period', '30', '1'), (1001, 'subsidiary-of', 'Acme', '0');

INSERT INTO product (id, name, normalized_name, version, webshop_id, description, scope, upgrade_product_id,
  free_upgrade_period, release_date, price, product_family_id, parent, license_template_id) VALUES
 (1, 'ULC Core', 'ulccore', '6.0', 'core-6', 'ULC Core 6', 'ulc', 2, 90, '2020-01-01', 500, 1, NULL, 10),
 (2, 'ULC Core', 'ulccore', '7.0', 'core-7', 'ULC Core 7', 'ulc', NULL, 90, '2025-12-01', 600, 1, NULL, 10),
 (3, 'ULC Tools', 'ulctools', '7.0', 'tools-7', 'Tools of the suite', 'ulc', NULL, 90, '2025-12-01', 100, 1, 4, 10),
 (4, 'ULC Suite', 'ulcsuite', '7.0', 'suite-7', 'Core and tools', 'ulc', NULL, 90, '2025-12-01', 800, 1, NULL, 10),
 (5, 'ULC Web Integration', 'ulcwebintegration', '1.0', 'webint-1', 'Web integration', 'ulc', NULL, 90, '2025-01-01', 300, 2, NULL, 11),
 (8, 'ULC Core', 'ulccore', '7.0.1', 'core-7-0-1', 'ULC Core 7.0.1', 'ulc', 2, 90, '2025-12-15', 600, 1, NULL, 10);

INSERT INTO bundle (id, name, webshop_id, description, price, support_webshop_id, support_price) VALUES
 (1, 'ULC Pro', 'pro', 'Core and tools', 900, 'pro-support', 200);
INSERT INTO product_bundle (product_id, bundle_id) VALUES (2, 1), (3, 1);

INSERT INTO support (id, type, name, description, scope, license_required, initial_validity_period, renewal_validity_period,
  evaluation_validity_period, mailing_list_address, mailing_list_archive_url, mailing_list_info_url, product_family_id) VALUES
 (1, 'Premium', 'ULC Premium Support', 'Answers within a day', 'ulc-support', '1', 365, 365, 30, 'premium-support@example.com',
  'http://127.0.0.1:8089/mailman/archive/premium-support', 'http://127.0.0.1:8089/mailman/listinfo/premium-support', 1),
 (2, 'Community', 'ULC Community Support', 'Open list', 'ulc-support', '0', 365, 365, 30, 'community-support@example.com',
  'http://127.0.0.1:8089/mailman/archive/community-support', 'http://127.0.0.1:8089/mailman/listinfo/community-support', 1);

INSERT INTO commercial_offer (id, webshop_id, product_id, support_id, priority, ordable) VALUES
 (1, 'core-7', 2, NULL, 2, '1'), (2, 'core-7-support', 2, 1, 1, '1'),
 (3, 'suite-7-premium', 4, 1, 3, '1'), (4, 'suite-7-community', 4, 2, 4, '1'),
 (5, 'webint-1', 5, NULL, 1, '1'), (6, 'premium-renewal', NULL, 1, 5, '0');
INSERT INTO evaluation_offer (id, product_id, support_id, priority, ordable) VALUES
 (1, 2, 1, 2, '1'), (2, 4, 1, 1, '1'), (3, 5, NULL, 1, '1');

INSERT INTO client (id, last_name, first_name, company, address, zip_city, country, tel, fax, email, remarks) VALUES
 (1, 'Plugin', 'Grails', 'Plugin users', NULL, NULL, NULL, NULL, NULL, 'grails-ulc-plugin@example.com', NULL),
 (2, 'Smith', 'Ann', 'Acme', 'Main Street 1', '8000 Zurich', 'CH', '+41 1', NULL, 'ann@acme.example', NULL),
 (3, 'Brown', 'Bob', NULL, NULL, NULL, NULL, NULL, NULL, 'bob@freemail.example', NULL),
 (4, 'Promo', 'Paul', 'Promo Ltd', NULL, NULL, NULL, NULL, NULL, 'paul@promo.example', NULL),
 (5, 'Reseller', 'Rita', 'Resell AG', NULL, NULL, NULL, NULL, NULL, 'rita@resell.example', NULL);
INSERT INTO client_property (id, name) VALUES (1, 'token');
INSERT INTO client_client_property (client_id, client_property_id, value) VALUES (4, 1, 'PROMO-7');
INSERT INTO freemail_domains (id, domain_name) VALUES (1, 'freemail.example');

-- Support licences: S1 valid for two more months, S2 expired, S3 an evaluation support; S4 to S7
-- expire within the 30 days of the expiry check: S4 autorenew with a reseller, S5 evaluation, S6
-- without autorenew, S7 already notified 5 days ago.
INSERT INTO support_license (number, date_shipped, evaluation, validity_period, remarks, support_id, allowed_address_list, autorenew, date_checked) VALUES
 ('S1', CURDATE() - INTERVAL 300 DAY, '0', 365, NULL, 1, '@acme.example', '1', NULL),
 ('S2', CURDATE() - INTERVAL 400 DAY, '0', 365, NULL, 1, 'bob@freemail.example', '0', NULL),
 ('S3', CURDATE() - INTERVAL 10 DAY, '1', 30, NULL, 1, 'paul@promo.example', '0', NULL),
 ('S4', CURDATE() - INTERVAL 350 DAY, '0', 365, NULL, 1, '@acme.example', '1', NULL),
 ('S5', CURDATE() - INTERVAL 15 DAY, '1', 30, NULL, 1, 'tester@freemail.example', '1', NULL),
 ('S6', CURDATE() - INTERVAL 355 DAY, '0', 365, NULL, 1, 'paul@promo.example', '0', CURDATE() - INTERVAL 40 DAY),
 ('S7', CURDATE() - INTERVAL 355 DAY, '0', 365, NULL, 1, 'paul@promo.example', '1', CURDATE() - INTERVAL 5 DAY);

-- Licences of ULC Core 6.0 (product 1) for the upgrade rules, one of 7.0.1 (product 8) and a bundle;
-- evaluations 1014 (5 days left), 1017 (followed up) and 1018 (child product) for the follow-up.
INSERT INTO product_license (number, product_id, evaluation, client_id, date_shipped, upgrade_license_number, valid,
  remarks, second_contact_id, support_license_number, eval_followed_up, bundle_license_id) VALUES
 ('1001', 1, '0', 2, '2019-12-20', NULL, '1', NULL, 5, 'S1', NULL, NULL),
 ('1002', 1, '0', 3, '2019-12-20', NULL, '1', NULL, -1, NULL, NULL, NULL),
 ('1003', 1, '1', 3, '2019-12-20', NULL, '1', NULL, -1, NULL, NULL, NULL),
 ('1004', 1, '0', 3, '2019-12-20', NULL, '0', NULL, -1, NULL, NULL, NULL),
 ('1005', 1, '0', 3, '2019-12-20', '1006', '1', NULL, -1, NULL, NULL, NULL),
 ('1006', 2, '0', 3, '2025-12-20', NULL, '1', NULL, -1, NULL, NULL, NULL),
 ('1007', 1, '0', 3, '2019-12-20', NULL, '1', NULL, -1, 'S2', NULL, NULL),
 ('1008', 8, '0', 3, '2025-12-20', NULL, '1', NULL, -1, NULL, NULL, NULL),
 ('1009', 1, '0', 2, CURDATE() - INTERVAL 10 DAY, NULL, '1', NULL, -1, NULL, NULL, NULL),
 ('1010', 2, '0', 2, '2025-12-20', NULL, '1', NULL, -1, NULL, NULL, 1),
 ('1011', 3, '0', 2, '2025-12-20', NULL, '1', NULL, -1, NULL, NULL, 1),
 ('1012', 2, '1', 4, CURDATE() - INTERVAL 10 DAY, NULL, '1', NULL, -1, 'S3', NULL, NULL),
 ('1013', 2, '0', 2, CURDATE() - INTERVAL 350 DAY, NULL, '1', NULL, 5, 'S4', NULL, NULL),
 ('1014', 2, '1', 3, CURDATE() - INTERVAL 25 DAY, NULL, '1', NULL, -1, 'S5', NULL, NULL),
 ('1015', 4, '0', 4, CURDATE() - INTERVAL 355 DAY, NULL, '1', NULL, -1, 'S6', NULL, NULL),
 ('1016', 4, '0', 4, CURDATE() - INTERVAL 355 DAY, NULL, '1', NULL, -1, 'S7', NULL, NULL),
 ('1017', 2, '1', 4, CURDATE() - INTERVAL 25 DAY, NULL, '1', NULL, -1, NULL, CURDATE(), NULL),
 ('1018', 3, '1', 4, CURDATE() - INTERVAL 25 DAY, NULL, '1', NULL, -1, NULL, NULL, NULL);
INSERT INTO bundle_license (id, bundle_id) VALUES (1, 1);
INSERT INTO module (id, type, license_number) VALUES (1, 'core', '1001'), (2, 'deployment', '1001'), (3, 'core', '1006'), (4, 'core', '1012'),
 (5, 'core', '1014'), (6, 'core', '1017'), (7, 'core', '1018'), (8, 'core', '1009');
INSERT INTO property (module_id, name, value) VALUES
 (1, 'app-limit', '9'), (1, 'developer-count', '1'), (2, 'server-count', '2'), (3, 'app-limit', '5'),
 (4, 'evaluation-period', '30'), (4, 'app-limit', '1'), (5, 'evaluation-period', '30'), (6, 'evaluation-period', '30'),
 (7, 'evaluation-period', '30'), (8, 'site-license', '25');
