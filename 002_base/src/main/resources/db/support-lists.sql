-- The supports of the two lists that ProcessSupportMessageServlet.main and SupportManager.main name,
-- configured in the settings as support-strategy.dev-list and support-strategy.premium-support-test.
-- Loaded by scripts/start-mariadb.sh on every start; a row already there is left as it is.
INSERT IGNORE INTO product_family (id, name, priority, type) VALUES (901, 'ULC', 1, 'C');
INSERT IGNORE INTO support (id, type, name, description, scope, license_required, initial_validity_period,
  renewal_validity_period, evaluation_validity_period, mailing_list_address, mailing_list_archive_url,
  mailing_list_info_url, product_family_id) VALUES
 (901, 'Community', 'Developer List', 'Open list', 'ulc-support', '0', 365, 365, 30, 'dev-list@mail.example',
  'http://127.0.0.1:8089/mailman/archive/dev-list', 'http://127.0.0.1:8089/mailman/listinfo/dev-list', 901),
 (902, 'Premium', 'Premium Support Test', 'Answers within a day', 'ulc-support', '1', 365, 365, 30, 'premium-support-test@lists.example',
  'http://127.0.0.1:8089/mailman/archive/premium-support-test', 'http://127.0.0.1:8089/mailman/listinfo/premium-support-test', 901);
